/*
 * Builds a four-tab settings panel for outgoing mail and keeps its controls in step with string
 * properties held by NCaseUI. Each tab is a HeadedPanel subclass that fills its controls from
 * properties in init and writes them back in apply; the outer apply and reset drive all four
 * together. The image tab also talks to the caller while the user works. It sends action events
 * with the commands "imagetype=N", "Quality=q,r" or "Imagesize=x,y" to the listener given to the
 * constructor. It receives image size, resolution and quality updates back through the outer
 * setters. Until setImageResolution is called, the linked width and height fields use a 1x1
 * aspect.
 */
package ncase.mail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import ncase.swing.HeadedPanel;
import ncase.tree.Thumbnail;
import ncase.util.JPegDataFile;
import ncase.util.NCaseUI;

/*
	 MailToOptions
	 A tabbed panel that provides all interaction with the user to set
	 relevant Mail properties.
*/
public class MailToOptions extends JPanel {

	/**
	 * Holds the four option panels; doLayout sizes it to fill this panel.
	 */
	private JTabbedPane tp;

	private MailOptions 	mos; 			// server hostname & user details
	private ImageOptions 	ios; 			// jpeg compression, display...
	private FormatOptions 	fos; 			// Colours..; Diagnosis; txt vs. classes vs. dicom
	private EncryptionOptions eos; 			// various degrees of privacy
	

	/**
	 * Transfer type codes. The image tab stores the chosen code under Mail.to.imagetype and
	 * appends it to "imagetype=" in its checkbox action commands, so changing a value changes what
	 * stored properties mean.
	 */
	public static final int JPEG 		= 0;
	public static final int DICOM 		= 1;
	public static final int DICOM_JPEG 	= 2;
	public static final int DICOM_JPEG2000 	= 3;
	public static final int JPEG2000 	= 4;
	
	/**
	 * Quality runs from 0 to 1 and maps to the image tab's 0..100 slider as 100*(1-quality), so
	 * HIGH_QUALITY puts the slider at 0 and LOW_QUALITY at 5. The preset checkbox commands pair
	 * these values with the compression values: high quality with LOW_COMPRESSION, medium with
	 * medium, and low quality with HIGH_COMPRESSION.
	 */
	public static final double HIGH_QUALITY		= 1.0;
	public static final double MEDIUM_QUALITY	= .975;
	public static final double LOW_QUALITY  	= .95;	
	public static final double HIGH_COMPRESSION = 20.0;
	public static final double MEDIUM_COMPRESSION= 10.0;
	public static final double LOW_COMPRESSION  = -1.0;
				
	/**
		Creates the Options panel with all the constituent Components
		@param	gN	 						// event consumer
	*/									    
	public MailToOptions(ActionListener gN) {
		super();
		
		// With no layout manager, only doLayout below places the tab pane; the tabs' own controls
		// are positioned with fixed bounds.
		setLayout(null);

		tp = new JTabbedPane();

		// Every tab gets the same listener, so one consumer receives the events from all four. The
		// add order sets the tab order, with the image tab first.
		ios = new ImageOptions(this); 	// jpeg compression, display...
		ios.setListener(gN);
		tp.add("Image..", ios);
		
		mos = new MailOptions(this); 			// server hostname & user details
		mos.setListener(gN);
		tp.add("Mail Service..",mos);
		
		fos = new FormatOptions(this); 			// Annotation; Diagnosis; txt vs. classes vs. dicom
		fos.setListener(gN);
		tp.add("Mail Format..",fos); 
				
		eos = new EncryptionOptions(this); 			// various degrees of privacy
		eos.setListener(gN);
		tp.add("Encryption..",eos); 
						
		add(tp);
	}
	
		/**
		Fill in the Properties details
	*/
	public void apply() {
		// The four panels write disjoint property keys, so the order of these calls does not
		// change the stored result.
		mos.apply();
		ios.apply();
	   	fos.apply();
	   	eos.apply();
	}


		/**
		Reset the fields to what is currently in Properties
	*/
	public void reset() {
		// Each init re-reads its properties, discarding any edits made since the last apply; the
		// mail tab's password field is not reset by init.
		mos.init();
		ios.init();
		fos.init();
		eos.init();
	}

	
		/**
		Set the default image (unedited) resolution
		@param	xres - default X res
		@param	yres - default Y res
	*/
	public void setImageResolution(int xres, int yres) {
	   	// Forwarded to the image tab, which shows these values in its width and height fields and
	   	// uses them as the aspect ratio that links the two fields.
	   	ios.setResolution(xres, yres);
	}
	

		/**
		Update the compressed image size for display.
		@param	imagesize - compressed size
	*/
	public void setImageSize(int imagesize) {
	   	// The image tab keeps the value and repaints, redrawing its file size, transfer time and
	   	// compression ratio lines.
	   	ios.setImageSize(imagesize);
	}


		/**
		Update the uncompressed image size for display.
		@param	imagesize - uncompressed size
	*/
	public void setRealImageSize(int imagesize) {
	   	// The image tab uses this value as the uncompressed reference in its compression ratio,
	   	// except for JPEG and JPEG2000, where width*height*2 from its fields replaces it.
	   	ios.setRealImageSize(imagesize);
	}
	

		/**
		Display the current manual compression selection
		@param	value
	*/
	public void setQuality(double value) {
		// The image tab snaps the value to a preset for the DICOM JPEG types, then moves the
		// slider and the preset box; moving the slider can itself make the slider's change handler
		// notify the listener.
		ios.setQuality(value);
	}
	

		/**
		Correctly resize the MailToOptions panel
	*/									   
	public void doLayout() {
	    // Leaves a 2-pixel margin on every side; a 400x300 panel, for example, gives the tabs
	    // 396x296 at (2,2).
	    Dimension d = getSize();
		tp.setBounds(2, 2, d.width-4, d.height-4);
	}

/****************************************************************
    Class containing options related to sending mail to or from the server
*/										    
	private static class MailOptions extends HeadedPanel implements ActionListener {
		
		/**
		 * The two lines of text that setHeading shows at the top of the tab.
		 */
		private String comments[];
		private JTextField replyto;
		private JTextField user;
		private JTextField host;
		private JTextField port;
		private JTextField name;
		private JTextField mail;
		private JTextField dest;
		private JPasswordField pf;
		private JCheckBox isSMTP;
		private JCheckBox isESMTP;
		private JCheckBox loginAuth;
		private JCheckBox plainAuth;
		private JCheckBox ccMe;
		private final MailToOptions owner;


		/**
		 * Lays out the server, sender, login, reply and destination controls with fixed pixel
		 * bounds that match the captions drawn in paint, then loads their values with init.
		 */
		public MailOptions(MailToOptions gN) {
			super();
			owner = gN;
			comments = new String[2];
			comments[0] = "You can select your own Mail service provider. This will probably";
			comments[1] = "be much faster for internal post.";
			
			setHeading(NCaseUI.getIcon("mailbox.gif"), comments);        

			host = new JTextField();
			host.setBounds(14, 102, 300, 24);
			host.setFont(plain);
			add(host);

			port = new JTextField();
			port.setBounds(324, 102, 90, 24);
			port.setFont(plain);
			add(port);

			name = new JTextField();
			name.setBounds(14, 148, 180, 24);
			name.setFont(plain);
			add(name);

			mail = new JTextField();
			mail.setBounds(214, 148, 200, 24);
			mail.setFont(plain);
			add(mail);

			user = new JTextField();
			user.setBounds(14, 244, 180, 24);
			user.setFont(plain);
			add(user);

			// Seeded from the Mail.to.pw property, with NCaseUI.getPassword() as the fallback;
			// init never touches it later, so reset keeps whatever was typed.
			pf = new JPasswordField(NCaseUI.getString("Mail.to.pw", NCaseUI.getPassword()), 16);
			pf.setBounds(214, 244, 200, 24);
			add(pf);


			// The ButtonGroup makes the two checkboxes behave as radio choices: selecting one
			// deselects the other. Only these two report to actionPerformed, which decides whether
			// the login controls show.
			ButtonGroup bg = new ButtonGroup();
			isSMTP = new JCheckBox("SMTP");
			isSMTP.addActionListener(this);
			isSMTP.setBounds(14, 194, 70, 24);
			bg.add(isSMTP); add(isSMTP);

			isESMTP = new JCheckBox("ESMTP");
			isESMTP.addActionListener(this);
			isESMTP.setBounds(124, 194, 70, 24);
			bg.add(isESMTP); add(isESMTP);

			// A separate group, so the authorization choice is independent of the service type
			// choice.
			ButtonGroup bg2 = new ButtonGroup();
			loginAuth = new JCheckBox("AUTH LOGIN");
			loginAuth.setBounds(214, 194, 100, 24);
			bg2.add(loginAuth); add(loginAuth);

			plainAuth = new JCheckBox("AUTH PLAIN");
			plainAuth.setBounds(324, 194, 100, 24);
			bg2.add(plainAuth); add(plainAuth);


			replyto = new JTextField();
			replyto.setBounds(14, 294, 400, 24);
			replyto.setFont(plain);
			add(replyto);

			dest = new JTextField();
			dest.setBounds(14, 358, 400, 24);
			dest.setFont(plain);
			add(dest);

			ccMe = new JCheckBox("Automatically CC myself");
			ccMe.setBounds(14, 420, 200, 24);
			add(ccMe);

			init();
		}

		/**
		 * Runs when SMTP or ESMTP is clicked. With SMTP selected, the login name, password and
		 * both auth boxes are hidden, but apply still writes their values.
		 */
		public void actionPerformed(ActionEvent ae) {
			// login details are only needed for ESMTP
			boolean b = !isSMTP.isSelected();
			user.setVisible(b);
			pf.setVisible(b);
			loginAuth.setVisible(b);
			plainAuth.setVisible(b);
			// Needed because paint draws the captions for the login controls only when SMTP is not
			// selected; without the repaint, the captions would fall out of step with the hidden
			// fields.
			repaint();
		}
		
		/**
		 * Copies the stored mail properties into the controls. Where a key is absent, it falls
		 * back to defaults built from NCaseUI.getUser().
		 */
		public void init() {
			dest.setText(NCaseUI.getString("Mail.to[0]", ""));
			user.setText(NCaseUI.getString("Mail.to.user", NCaseUI.getUser()));
			name.setText(NCaseUI.getString("Mail.to.name", NCaseUI.getUser()));
			host.setText(NCaseUI.getString("Mail.to.host", "smtp.acmeview.example"));
			port.setText(NCaseUI.getString("Mail.to.port", "25"));
			mail.setText(NCaseUI.getString("Mail.to.account", NCaseUI.getUser()+"@"+NCaseUI.getString("Mail.to.domain", "acmeview.example")));
			// Runs after mail is filled in, so when no reply-to is stored, the sender address just
			// shown becomes the default.
			replyto.setText(NCaseUI.getString("Mail.to.replyto", mail.getText()));
			ccMe.setSelected(NCaseUI.getBoolean("Mail.to.ccMe"));

			// One flag drives both the service type boxes and the visibility of the login
			// controls, matching what actionPerformed would set.
			boolean esmtp = NCaseUI.getBoolean("Mail.to.esmtp");
			isSMTP.setSelected(!esmtp);
			isESMTP.setSelected(esmtp);
			user.setVisible(esmtp);
			pf.setVisible(esmtp);
			loginAuth.setVisible(esmtp);
			plainAuth.setVisible(esmtp);
			// Any stored value other than exactly "PLAIN", including the default "LOGIN", selects
			// AUTH LOGIN.
			boolean plain = "PLAIN".equals(NCaseUI.getString("Mail.to.auth", "LOGIN"));
			plainAuth.setSelected(plain);
			loginAuth.setSelected(!plain);
		}
		
		
		/**
		 * Writes every field as a string property, including login fields that are currently
		 * hidden.
		 */
		public void apply() {
			NCaseUI.addProperty("Mail.to[0]", this.dest.getText());
			
			NCaseUI.addProperty("Mail.to.user", this.user.getText());
			NCaseUI.addProperty("Mail.to.host", this.host.getText());
			NCaseUI.addProperty("Mail.to.port", this.port.getText());
			NCaseUI.addProperty("Mail.to.name", this.name.getText());
			NCaseUI.addProperty("Mail.to.account", this.mail.getText());
			NCaseUI.addProperty("Mail.to.replyto", this.replyto.getText());
			// Flags are stored as the text "true" or "false", which init reads back through
			// NCaseUI.getBoolean.
			if(ccMe.isSelected()){
				NCaseUI.addProperty("Mail.to.ccMe", "true"); 
			}
			else{
				NCaseUI.addProperty("Mail.to.ccMe", "false"); 
			}

			// Mail.to.esmtp is stored as the inverse of the SMTP box.
			if(isSMTP.isSelected()) {
				NCaseUI.addProperty("Mail.to.esmtp", "false"); 			
			}
			else{
				NCaseUI.addProperty("Mail.to.esmtp", "true"); 			
			}

			// If the LOGIN box is not selected, PLAIN is stored.
			if(loginAuth.isSelected()) {
				NCaseUI.addProperty("Mail.to.auth", "LOGIN");
			}
			else{
				NCaseUI.addProperty("Mail.to.auth", "PLAIN");
			}

			// The domain is the text after the first '@', provided '@' is present and is not the
			// last character; otherwise the whole address text is stored. For example, "a@b" gives
			// "b", while "a@" and "ab" are stored unchanged. init uses this key to build the
			// default account address.
			String email = mail.getText();
			int p;
			if(((p = email.indexOf("@")) >= 0) && (p < email.length()-1)){
				email = email.substring(p+1);
			}
			NCaseUI.addProperty("Mail.to.domain", email);
			// The password characters are copied into a String and stored under Mail.to.pw, which
			// the constructor reads back as the field's starting value.
			NCaseUI.addProperty("Mail.to.pw", new String(pf.getPassword()));
		}

		/**
		 * Draws the captions just above the fixed-position fields; each baseline (100, 145, 190,
		 * ...) sits a few pixels above the top edge of its field (102, 148, 194, ...).
		 */
		public void paint(Graphics g) {
			super.paint(g);
			g.setFont(bold);
			g.setColor(Color.black);

			g.drawString("SMTP Hostname or IP Address:", 14, 100);			
			g.drawString("SMTP Port:", 324, 100);			
			g.drawString("Your Name:", 14, 145);			
			g.drawString("Your EMail Address:", 214, 145);			
			g.drawString("Service type:", 14, 190);			
			
			// Matches the visibility of the login controls set in init and actionPerformed.
			if(!isSMTP.isSelected()) {
				g.drawString("Authorization Type:", 214, 190);			
				g.drawString("Your Login Name:", 14, 235);			
				g.drawString("Your Login Password:", 214, 235);			
			}

			g.drawString("Reply to:", 14, 285);			
			g.drawString("Default Destination Address:", 14, 349);			
			g.drawString("Sent Log:", 14, 416);			
		}
}
	
	
/****************************************************************
    Class containing options related to compression of jpegs
*/										    

	private static class ImageOptions extends HeadedPanel implements ChangeListener, DocumentListener {

		private String comments[];

		private JTextField xres, yres;
		private JSlider compression;
		private JCheckBox low;
		private JCheckBox medium;
		private JCheckBox high;
		/**
		 * Current quality, from 0 to 1. For the DICOM JPEG types, limitQualityLevels holds it at
		 * one of the three preset values.
		 */
		private double quality;
		/**
		 * Compression value from the last preset chosen or stored. The slider never changes it, so
		 * slider events pass it on unchanged.
		 */
		private double ratio;
		private Icon chain;
		private Icon warning;
		/**
		 * Compressed size in bytes, reported by the caller; paint turns it into kilobytes,
		 * transfer time and a ratio.
		 */
		private int imageSize;
		/**
		 * Uncompressed size in bytes, used as the ratio's reference for types other than JPEG and
		 * JPEG2000.
		 */
		private int realImageSize;
		/**
		 * The last width and height seen by updateResolution. Setting them before writing a field
		 * makes the document events from that write return early, so the two fields don't keep
		 * recomputing each other.
		 */
		private int lastx, lasty;
		/**
		 * One of the transfer type codes; it decides which controls are visible and what paint
		 * draws.
		 */
		private int transferType;
		/**
		 * Top edge of the resolution and compression boxes; controls and drawn frames are placed
		 * at offsets from it.
		 */
		private int optionsBaseLine = 332;
		/**
		 * Aspect ratio source for the width and height fields. It starts at 1x1, so the division
		 * in updateResolution has a non-zero divisor until setResolution is called.
		 */
		private Dimension preferredImageSize;

		private final MailToOptions owner;
		/**
		 * Reads the type, quality and ratio from properties first, so that each type checkbox,
		 * resolution field, the slider and the three preset boxes start ticked and visible or
		 * hidden to suit that type.
		 */
		public ImageOptions(MailToOptions gN) {
			super();
			owner = gN;

			// -1 matches no value a user can type, since the fields accept digits only, so the
			// first valid entry is always processed.
			lastx = lasty = -1;

			comments = new String[4];
			comments[0] = "Images can be displayed at different resolutions using different";
			comments[1] = "levels of compression. The image displayed in the Mail";
			comments[2] = "Composition window reflects these settings to show exactly what the";
			comments[3] = "mail recipient will see.";
			
			setHeading(NCaseUI.getIcon("mailbox.gif"), comments);              

			preferredImageSize = new Dimension(1, 1);

			Thumbnail thumb1 = new Thumbnail(NCaseUI.getIcon("warning.gif"));
			thumb1.setPreferredSize(new Dimension(32, 32));
			warning = thumb1;

			Thumbnail thumb2 = new Thumbnail(NCaseUI.getIcon("link.gif"));
			thumb2.setPreferredSize(new Dimension(24, 24));	
			chain = thumb2;

			// When the keys are absent, the defaults are full quality and LOW_COMPRESSION.
			quality = NCaseUI.getDouble("Mail.to.quality", HIGH_QUALITY);
			ratio = NCaseUI.getDouble("Mail.to.ratio", LOW_COMPRESSION);
			transferType = NCaseUI.getInteger("Mail.to.imagetype");

			// Snaps the stored quality to a preset when the stored type is a DICOM JPEG type,
			// before the slider and preset boxes are set from it.
			quality = limitQualityLevels(quality, transferType);

			// The type checkboxes share a group, so ticking one clears the others. Each sends
			// "imagetype=" plus its code to actionPerformed.
			ButtonGroup bg = new ButtonGroup();
			{
				JCheckBox cb = new JCheckBox("JPEG - Can be read by standard email tools");
				if(transferType == JPEG) {
					cb.setSelected(true);
				}
				Dimension d = cb.getPreferredSize();
				cb.setBounds(8, 100, d.width, d.height);
				cb.setActionCommand("imagetype="+JPEG);
				cb.addActionListener(this);
				add(cb);
				bg.add(cb);
			}
			{
				JCheckBox cb = new JCheckBox("Dicom - ok to send to a DICOM server");
				if(transferType == DICOM) {
					cb.setSelected(true);
				}
				Dimension d = cb.getPreferredSize();
				cb.setBounds(8, 164, d.width, d.height);
				cb.setActionCommand("imagetype="+DICOM);
				cb.addActionListener(this);
				add(cb);		
				bg.add(cb);
			}
			{
				JCheckBox cb = new JCheckBox("Dicom JPEG - A JPEG in DICOM format");
				if(transferType == DICOM_JPEG) {
					cb.setSelected(true);
				}
				Dimension d = cb.getPreferredSize();
				cb.setBounds(8, 196, d.width, d.height);
				cb.setActionCommand("imagetype="+DICOM_JPEG);
				cb.addActionListener(this);
				add(cb);		
				bg.add(cb);
			}
			{
				JCheckBox cb = new JCheckBox("Dicom JPEG2000 - Wavelet Compressed DICOM format");
				if(transferType == DICOM_JPEG2000) {
					cb.setSelected(true);
				}
				Dimension d = cb.getPreferredSize();
				cb.setBounds(8, 228, d.width, d.height);
				cb.setActionCommand("imagetype="+DICOM_JPEG2000);
				cb.addActionListener(this);
				// The wavelet choice is enabled only when the JVM version check passes and
				// JPegDataFile.writesWavelet() returns true; any exception from that check leaves
				// it disabled.
				if(NCaseUI.jvmIsAtLeast(1.4)){
					try{
						cb.setEnabled(JPegDataFile.writesWavelet());
					}
					catch(Exception e) {
						cb.setEnabled(false);
					}
				}
				else{
					cb.setEnabled(false);
				}
				add(cb);		
				bg.add(cb);
			}
			
			// setDocument swaps in a new, empty IntegerDocument, so the "0" passed here does not
			// survive, and the field stays empty until setResolution writes to it. The document
			// listener keeps width and height in proportion, and pressing Enter in either field
			// reaches actionPerformed.
			xres = new JTextField("0");
			xres.setBounds(102, optionsBaseLine+14, 100, 24);
			xres.setFont(plain);
			xres.addActionListener(this);
			xres.setDocument(new IntegerDocument(owner));
			xres.getDocument().addDocumentListener(this);
			xres.setVisible(transferType == JPEG);
			add(xres);

			yres = new JTextField("0");
			yres.setBounds(102, optionsBaseLine+58, 100, 24);
			yres.setFont(plain);
			yres.addActionListener(this);
			yres.setDocument(new IntegerDocument(owner));
			yres.getDocument().addDocumentListener(this);
			yres.setVisible(transferType == JPEG);
			add(yres);

			// Range 0..100, where 0 means no loss. The value is 100*(1-quality) truncated; quality
			// 0.95, for example, gives 5.
			compression = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
			compression.setValue((int)(100*(1-quality)));
			compression.setBounds(264, optionsBaseLine+10, 180, 32);
			compression.setPaintTrack(true);
			compression.setMajorTickSpacing(10);
			compression.setPaintTicks(true);
			compression.addChangeListener(this);
			compression.setVisible(transferType == JPEG || transferType == JPEG2000);
			add(compression);

			// A new group for the three presets; the type group is no longer referenced.
			bg = new ButtonGroup();

			low = new JCheckBox("Low");
			int xpos = 264;
			{
				Dimension d = low.getPreferredSize();
				low.setBounds(xpos, optionsBaseLine+10, d.width, d.height);
				// Each preset's command carries a quality and a compression value. String
				// concatenation gives, for example, "Quality=0.95,20.0" for the High box. The
				// naming runs inversely: the Low compression box carries the highest quality.
				low.setActionCommand("Quality="+HIGH_QUALITY+","+LOW_COMPRESSION);
				low.addActionListener(this);
				low.setVisible(transferType == DICOM_JPEG || transferType == DICOM_JPEG2000);
				add(low);
				bg.add(low);
				xpos += d.width;
			}
			medium = new JCheckBox("Medium");
			{
				Dimension d = medium.getPreferredSize();
				medium.setBounds(xpos, optionsBaseLine+10, d.width, d.height);
				medium.setActionCommand("Quality="+MEDIUM_QUALITY+","+MEDIUM_COMPRESSION);
				medium.addActionListener(this);
				medium.setVisible(transferType == DICOM_JPEG || transferType == DICOM_JPEG2000);
				add(medium);
				bg.add(medium);
				xpos += d.width;
			}
			high = new JCheckBox("High");
			{
				Dimension d = high.getPreferredSize();
				high.setBounds(xpos, optionsBaseLine+10, d.width, d.height);
				high.setActionCommand("Quality="+LOW_QUALITY+","+HIGH_COMPRESSION);
				high.addActionListener(this);
				high.setVisible(transferType == DICOM_JPEG || transferType == DICOM_JPEG2000);
				add(high);
				bg.add(high);
			}

			// Ticks the preset that matches the starting quality, so a preset is ticked even while
			// the presets are hidden.
			tickNearestCompression(quality);
		}

		/**
		 * For DICOM_JPEG and DICOM_JPEG2000, snaps a quality to the nearest of the three presets
		 * using the midpoints 0.9625 and 0.9875; 0.97 becomes MEDIUM_QUALITY and 0.99 becomes
		 * HIGH_QUALITY. The type tested is the transferType field. For any other type the value is
		 * returned unchanged.
		 */
		private double limitQualityLevels(double v, int xfer) {
			if((transferType == DICOM_JPEG) || (transferType == DICOM_JPEG2000)) {
				if(v <= (LOW_QUALITY+MEDIUM_QUALITY)/2) {
					v = LOW_QUALITY;
				}
				else if(v <= (MEDIUM_QUALITY+HIGH_QUALITY)/2) {
					v = MEDIUM_QUALITY;
				}
				else { 
					v = HIGH_QUALITY;
				}
			}
			return v;
		}

		/**
		 * Uses the same midpoints to tick a preset box: a quality at or below 0.9625 ticks High
		 * compression, up to 0.9875 ticks Medium, and above that Low. A slider value of 10
		 * (quality 0.9), for example, ticks High.
		 */
		private void tickNearestCompression(double v) {
			if(v <= (LOW_QUALITY+MEDIUM_QUALITY)/2) {
				high.setSelected(true);
			}
			else if(v <= (MEDIUM_QUALITY+HIGH_QUALITY)/2) {
				medium.setSelected(true);
			}
			else {
				low.setSelected(true);
			}
		}							   
		
		/**
		 * Fires both for user drags and for setValue calls made by this class. It is ignored for
		 * plain DICOM. With no listener set nothing changes, so quality follows the slider only
		 * once a listener exists.
		 */
		public void stateChanged(ChangeEvent e) {
			if(transferType == DICOM) {
				return;
			}
			if(listener != null) {			
				// Inverts the slider mapping, so a value of 5 gives 0.95. Because the result is
				// compared with the field, a setValue that maps back to the quality already held
				// sends nothing.
				double v = (1.0 - (double)(compression.getValue())/100.0);
				if(v != quality) {
					quality = v;
					tickNearestCompression(quality);
					// The ratio sent is the one from the last preset or property; it is not
					// derived from the slider.
					listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Quality="+v+","+ratio));
				}
			}
		}

		/**
		 * Handles three kinds of command: type changes, preset picks, and anything else, which
		 * comes from pressing Enter in the width or height field.
		 */
		public void actionPerformed(ActionEvent e) {
			String ac = e.getActionCommand();
			if(ac != null && ac.startsWith("imagetype")){
				// "imagetype=" is ten characters long, so the rest of the command is the code;
				// "imagetype=2", for example, gives DICOM_JPEG.
				transferType = Integer.parseInt(ac.substring(10));
				showTypeControls();

				// Switching to a DICOM JPEG type snaps the current quality to a preset, and the
				// slider and preset boxes are moved to match before the listener hears of the new
				// type.
				quality = limitQualityLevels(quality, transferType);
				compression.setValue((int)(100*(1-quality)));
				tickNearestCompression(quality);
				
				repaint();
				if(listener != null) {
					listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ac));
				}
			}
			else if(ac != null && ac.startsWith("Quality")) {
				// Skips "Quality=" and splits at the comma, so "Quality=0.975,10.0" yields quality
				// 0.975 and ratio 10.0. Every preset command built in the constructor contains
				// exactly one comma.
				String v = ac.substring("Quality".length()+1);
				int p = v.indexOf(",");
				quality = Double.valueOf(v.substring(0, p)).doubleValue();
				v = v.substring(p+1);
				ratio = Double.valueOf(v).doubleValue();
				// Moves the slider to match; the preset box itself was already ticked by its
				// button group. The command is passed on to the listener unchanged.
				compression.setValue((int)(100*(1-quality)));
				if(listener != null) {
					listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ac));
				}
			}
			else if(listener != null) {
				// Sends "Imagesize=width,height" only when both fields have text; if either is
				// empty, nothing is sent.
				String x = xres.getText();
				String y = yres.getText();
				if(x.length() < 1 || y.length() < 1) {
					return;
				}
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Imagesize="+xres.getText()+","+yres.getText()));
			}
		}
	
		/**
		 * Both insertions and removals re-check the resolution; attribute changes do not alter the
		 * text, so changedUpdate ignores them.
		 */
		public void insertUpdate(DocumentEvent de){
			updateResolution(de);
		}

		public void removeUpdate(DocumentEvent de){
			updateResolution(de);
		}

		public void changedUpdate(DocumentEvent de){
			//do nothing            
		}
				
		/**
		 * Keeps width and height in the preferred image aspect by recomputing the other field from
		 * preferredImageSize. With a preferred size of 800x600, for example, typing width 400
		 * gives a ratio of 0.5 and a height of 300. Text that doesn't parse, such as the empty
		 * text during a replace, is ignored.
		 */
		public void updateResolution(DocumentEvent de) {
			// keep the aspect ratio of the preferred image size
			if(de.getDocument() == xres.getDocument()) {
				int x = 0;
				int y;

				try {
					x = Integer.parseInt(xres.getText().trim());
				}
				catch(Exception e) {
					return;
				}	
				// An unchanged value is skipped, which stops the echo when setText on the other
				// field fires that field's own document events.
				if(x == lastx) { 
					return; 
				}
				lastx = x;

				// This local ratio shadows the compression ratio field. The cast truncates: a
				// width of 401 with an 800x600 preferred size gives 300.75, shown as 300.
				double ratio = ((double)x / preferredImageSize.width);
				y = (int)(preferredImageSize.height * ratio);

				// lasty is updated before setText, so both events from setText return early: the
				// removal leaves empty text that fails to parse, and the insertion carries the
				// same y as lasty.
				if(y != lasty) {
					lasty = y;
					yres.setText(""+y);
				}
			}
			else {
				// Mirror of the width branch, driven by the height field.
				int y = 0;
				int x;

				try {
					y = Integer.parseInt(yres.getText().trim());
				}
				catch(Exception e) {
					return;
				}	
				if(y == lasty) { 
					return; 
				}
				lasty = y;

				double ratio = ((double)y / preferredImageSize.height);
				x = (int)(preferredImageSize.width * ratio);

				if(x != lastx) {
					lastx = x;
					xres.setText(""+x);
				}
			}
		}
	
		/**
		 * Draws the patient-details warning, the resolution box (JPEG only), and the compression
		 * box with a title chosen by type. It also draws the size, time and ratio lines computed
		 * from imageSize and realImageSize.
		 */
		public void paint(Graphics g) {
			super.paint(g);

			g.setFont(plain);
			g.setColor(Color.black);
			warning.paintIcon(this, g, 19, 124);
			g.drawString("Warning - patient details should not be visible", 64, 140);

			if(transferType == JPEG) {
				this.chain.paintIcon(this, g, 56, optionsBaseLine+36);

				g.setFont(bold);
				g.setColor(Color.black);
				g.drawString("Image Resolution", 14, optionsBaseLine);

				g.drawLine(8, optionsBaseLine-6, 12, optionsBaseLine-6);
				g.drawLine(138, optionsBaseLine-6, 220, optionsBaseLine-6);
				g.drawLine(220, optionsBaseLine-6, 220, optionsBaseLine+138);
				g.drawLine(220, optionsBaseLine+138, 8, optionsBaseLine+138);
				g.drawLine(8, optionsBaseLine+138, 8, optionsBaseLine-6);
				g.drawString("Width:", 52, optionsBaseLine+30);
				g.drawString("Height:", 46, optionsBaseLine+74);
				g.setFont(plain);
				// The spaces in the text leave room for a hand-drawn Enter key, which the
				// rectangles and arrow polygon below paint over it.
				g.drawString("Press                    to redisplay", 20, optionsBaseLine+114);
				g.setColor(Color.black);
				g.fillRect(62, optionsBaseLine+98, 70, 18);
				g.fillRect(72, optionsBaseLine+116, 60, 10);
				g.setColor(Color.white);
				g.fillRect(70, optionsBaseLine+108, 15, 3);
				g.fillRect(82, optionsBaseLine+102, 3, 6);
				Polygon p = new Polygon();
				p.addPoint(64, optionsBaseLine+109);
				p.addPoint(70, optionsBaseLine+104);
				p.addPoint(70, optionsBaseLine+114);
				g.fillPolygon(p);

				g.setFont(bold);
				g.drawString("Enter", 88, optionsBaseLine+114);
			}
			g.setFont(bold);
			g.setColor(Color.black);
			g.drawLine(252, optionsBaseLine-6, 256, optionsBaseLine-6);
			g.drawLine(410, optionsBaseLine-6, 448, optionsBaseLine-6);
			g.drawLine(448, optionsBaseLine-6, 448, optionsBaseLine+138);
			g.drawLine(448, optionsBaseLine+138, 252, optionsBaseLine+138);
			g.drawLine(252, optionsBaseLine+138, 252, optionsBaseLine-6);

			// Titles: slider captions for JPEG and JPEG2000, "Preset Compression" for the DICOM
			// JPEG types, and "No Compression" for every other code.
			if(transferType == JPEG || transferType == JPEG2000) {
				g.drawString("JPEG Compression", 258, optionsBaseLine);
				g.drawString("0 Loss", 258, optionsBaseLine+56);
				g.drawString("Max", 414, optionsBaseLine+56);
				g.drawString("Compression", 352, optionsBaseLine+70);
			}
			else if(transferType == DICOM_JPEG || transferType == DICOM_JPEG2000) {
				g.drawString("Preset Compression", 258, optionsBaseLine);
			}
			else {
				g.drawString("No Compression", 258, optionsBaseLine);
			}

			g.setFont(plain);

			// Rounds bytes up to whole kilobytes: 1500 bytes gives 2 KB, and 0 gives 0.
			int imsize = (imageSize + 1023)/1024;
			g.drawString("File size= "+imsize+" KBytes", 258, optionsBaseLine+112);
			// transfer time in seconds at 56 KBaud
			imsize = (imsize*10 + 55)/56;
			// More than 60 seconds is split into minutes and seconds, so 500 KB gives 90 seconds,
			// shown as 1 Mins 30 secs. Exactly 60 stays "60 secs".
			if(imsize > 60) {
				int mins = imsize/60;
				imsize %= 60;
				g.drawString("@ 56 KBaud= "+mins+" Mins "+imsize+" secs", 258,optionsBaseLine+130);
			}
			else {
				g.drawString("@ 56 KBaud= "+imsize+" secs", 258, optionsBaseLine+130);
			}

			// print compression ratio too
			int ralim = realImageSize;
			// No ratio is drawn for plain DICOM. For JPEG and JPEG2000 the reference size is
			// width*height*2 from the fields; if either field fails to parse, realImageSize is
			// kept.
			if(transferType != DICOM) {
				try {
					if(transferType == JPEG || transferType == JPEG2000) {
						ralim = Integer.parseInt(yres.getText().trim())*Integer.parseInt(xres.getText().trim())*2;
					}
				}
				catch(Exception e) {

				}
				// A reference size of zero or less shows 1:1.
				if(ralim <= 0) {
					g.drawString("Compression = 1:1", 258, optionsBaseLine+94);
				}
				else if(ralim > imageSize) {
					// Truncates to one decimal place: a reference of 300000 over 100000 bytes
					// gives "3.0 :1". Above 4 the decimal is dropped, so 960000 over 96000 gives
					// "10 :1".
					double v = (int)( ralim*10.0 / imageSize) / 10.0;
					
					if(v > 4.0) {
						g.drawString("Compression = "+((int)v)+" :1", 258, optionsBaseLine+94);
					}
					else {
						g.drawString("Compression = "+v+" :1", 258, optionsBaseLine+94);
					}
				}
				else {
					// When the compressed data is not smaller than the reference, the ratio is
					// shown inverted in red; 150000 bytes against a 100000 reference, for example,
					// gives 1:1.5.
					double v = (int)( imageSize*10.0 / ralim) / 10.0;
					g.setColor(Color.red);
					g.drawString("Compression = 1:"+v, 258, optionsBaseLine+94);
				}
			}
		}
		
	
		/**
			Set the resolution on the associated panel.
			@param	px - default X width
			@param	py - default Y height
		*/
		public void setResolution(int px, int py) {
			// Records the size before writing the fields. Setting lastx and lasty first makes the
			// document events from these setText calls return early, so neither field recomputes
			// the other.
			preferredImageSize = new Dimension(px, py);
			lastx = px;
			lasty = py;

			xres.setText(""+px);
			yres.setText(""+py);
		}
	

			/**
			Set the JPEG compression level
			@param	qual	Quality level
		*/
		public void setQuality(double qual) {
			// The quality goes through the preset snap for the current type, and if it is
			// unchanged nothing moves. Otherwise the field is set before the slider, so the change
			// handler compares against the new quality.
			qual = limitQualityLevels(qual, transferType);
			if(qual != quality) {
				quality = qual;
				tickNearestCompression(quality);
				compression.setValue((int)  ((1-quality)*100));
			}
		}
		
		
			/**
			Set the JPEG image size
			@param	bufsize	Compressed Image size
		*/
		public void setImageSize(int bufsize) {
			imageSize = bufsize;
			repaint();
		} 
		

			/**
			Set the orginal image size
			@param	bufsize	Uncompressed Image size
		*/
		public void setRealImageSize(int bufsize) {
			realImageSize = bufsize;
			repaint();
		} 


		/**
		 * Stores the type, quality and ratio as their string forms, for example "2", "0.975" and
		 * "10.0".
		 */
		public void apply() {
			NCaseUI.addProperty("Mail.to.imagetype", ""+this.transferType);
			NCaseUI.addProperty("Mail.to.quality", ""+this.quality);
			NCaseUI.addProperty("Mail.to.ratio", ""+this.ratio);
		}
		
		
		/**
		 * Re-reads the transfer type, quality and ratio, and refreshes visibility, the slider,
		 * the preset buttons and the ticked type button.
		 */
		public void init() {
			// The snap uses the freshly read type. The slider is moved before quality is updated,
			// so the slider's change handler compares against the old quality and may notify the
			// listener.
			transferType = NCaseUI.getInteger("Mail.to.imagetype");
			double q = limitQualityLevels(NCaseUI.getDouble("Mail.to.quality", HIGH_QUALITY), transferType);
			ratio = NCaseUI.getDouble("Mail.to.ratio", LOW_COMPRESSION);
			compression.setValue((int)(100*(1-q)));
			quality = q;
			tickNearestCompression(quality);
			// Ticks the type checkbox whose command matches the stored type, and the group clears
			// the others. If no checkbox has a matching command, the previous tick stays.
			Component[] cs = getComponents();
			for(int i = 0; i < cs.length; ++i) {
				if(cs[i] instanceof JCheckBox && ("imagetype="+transferType).equals(((JCheckBox)cs[i]).getActionCommand())) {
					((JCheckBox)cs[i]).setSelected(true);
				}
			}
			repaint();
			// Visibility follows the type: the slider for JPEG and JPEG2000, width and height for
			// JPEG only, and the presets for the DICOM JPEG types. Plain DICOM shows none of them.
			showTypeControls();
		}

		private void showTypeControls() {
			compression.setVisible(transferType == JPEG || transferType == JPEG2000);
			xres.setVisible(transferType == JPEG);
			yres.setVisible(transferType == JPEG);
			low.setVisible(transferType == DICOM_JPEG || transferType == DICOM_JPEG2000);
			medium.setVisible(transferType == DICOM_JPEG || transferType == DICOM_JPEG2000);
			high.setVisible(transferType == DICOM_JPEG || transferType == DICOM_JPEG2000);
		}
	}
	
/****************************************************************
	Private Class for providing options related to encrypting parts of mail content. 
*/										    

	private static class EncryptionOptions extends HeadedPanel {
		
		private String comments[];
		private JPasswordField pf;
		private JCheckBox pw;
		private JCheckBox reports, im, details;
		/**
		 * Mirrors the Require Password box; it decides whether the password field shows while at
		 * least one section is encrypted.
		 */
		private boolean requirePassword;
		private final MailToOptions owner;
		
		
		/**
		 * Builds three section checkboxes in a grid panel, plus a Require Password box and a
		 * password field. Each starts from its property, with the sections on and the password off
		 * by default.
		 */
		public EncryptionOptions(MailToOptions gN) {
			super();
			owner = gN;

			comments = new String[3];
			comments[0] = "Images and the associated reports and notes can be sent using";
			comments[1] = "various encryption options. Encrypted sections can only be read";
			comments[2] = "using AcmeView applets.";
			
			setHeading(NCaseUI.getIcon("mailbox.gif"), comments);          
			
			JPanel jp = new JPanel();
			jp.setLayout(new GridLayout(5, 1));

			details = new JCheckBox("Encrypt Patient Details");
			details.setSelected(NCaseUI.getBoolean("Mail.to.encryptDetails", true));
			details.putClientProperty("action", "EncryptDetails");
			details.addActionListener(this);
			jp.add(details);

			im = new JCheckBox("Encrypt Images");
			im.setSelected(NCaseUI.getBoolean("Mail.to.encryptImages", true));
			im.putClientProperty("action", "EncryptImages");
			im.addActionListener(this);
			jp.add(im);			

			reports = new JCheckBox("Encrypt Reports");
			reports.setSelected(NCaseUI.getBoolean("Mail.to.encryptReports", true));
			reports.putClientProperty("action", "EncryptReports");
			reports.addActionListener(this);
			jp.add(reports);

			jp.setBounds(16, 108, 148, 120);
			add(jp);
			
			requirePassword = NCaseUI.getBoolean("Mail.to.requirePassword", false);
			pw = new JCheckBox("Require Password");
			pw.setSelected(requirePassword);
			pw.addActionListener(this);
			pw.setBounds(214, 106, 200, 24);
			add(pw);

			pf = new JPasswordField(16);
			pf.setBounds(296, 106+32, 150, 24);
			// Hidden unless a password is required. Unlike in init, this starting visibility does
			// not check whether any section is encrypted.
			pf.setVisible(requirePassword);
			add(pf);
		}


		/**
		 * True when at least one of the three sections is ticked.
		 */
		private boolean anyEncryption() {
			return (im.isSelected()
				|| details.isSelected()
				|| reports.isSelected());
		}

		/**
		 * The password box only toggles the field and returns without reaching the superclass
		 * handler. Any other box enables or disables the password option depending on whether any
		 * section is still encrypted. With none encrypted the field is hidden, but requirePassword
		 * keeps its value, so the field reappears when a section is ticked again.
		 */
		public void actionPerformed(ActionEvent e) {
			if((JComponent)e.getSource() == pw){
				requirePassword = pw.isSelected();
				pf.setVisible(requirePassword);
				return;
			}
			if(anyEncryption()) {
				pw.setEnabled(true);
				pf.setVisible(requirePassword);
			}
			else {
				pw.setEnabled(false);
				pf.setVisible(false);
			}
			super.actionPerformed(e);
		}

		
		public void paint(Graphics g) {
			super.paint(g);
			g.setFont(bold);
			g.setColor(Color.black);
			g.drawString("Sections", 14, 106-16);			
			g.drawString("Options", 214, 106-16);			

			// The caption follows the field's visibility.
			if(pf.isVisible()) {
				g.drawString("Password:", 214, 106+54);			
			}
		}

		public void init() {
			details.setSelected(NCaseUI.getBoolean("Mail.to.encryptDetails", true));
			im.setSelected(NCaseUI.getBoolean("Mail.to.encryptImages", true));
			reports.setSelected(NCaseUI.getBoolean("Mail.to.encryptReports", true));
			requirePassword = NCaseUI.getBoolean("Mail.to.requirePassword", false);
			pw.setSelected(requirePassword);
			pw.setEnabled(anyEncryption());
			// Same rule as actionPerformed: the field shows only when a password is required and
			// some section is encrypted.
			pf.setVisible(requirePassword && anyEncryption());
			repaint();
		}

		/**
		 * The three section flags and the password option are stored; the password text is not
		 * written here.
		 */
		public void apply() {
			NCaseUI.addProperty("Mail.to.requirePassword", ""+pw.isSelected());
			NCaseUI.addProperty("Mail.to.encryptDetails", ""+details.isSelected());
			NCaseUI.addProperty("Mail.to.encryptImages", ""+im.isSelected());
			NCaseUI.addProperty("Mail.to.encryptReports", ""+reports.isSelected());
		}
	}				
				

/****************************************************************
	Private Class for providing options related to jpeg and other
	display characteristics. 	
*/										    

	private static class FormatOptions extends HeadedPanel {
		private String comments[];
		/**
		 * Content and display flags, each stored as a true/false property in apply.
		 */
		private JCheckBox showBars, hist, anno, autoAge, diag, cursors;
		/**
		 * sendClasses, sendDicom, sendSeries and sendChunks share one group, so at most one
		 * encoding is chosen. showReply and showAsRead are independent.
		 */
		private JCheckBox sendDicom, sendClasses, sendChunks, showReply, showAsRead, sendSeries;
		private JLabel chunkTitle;
		private JLabel chunkUnits;
		private JLabel ageTitle;
		/**
		 * Fixed chunk sizes in kilobytes; the combo is enabled only while sendChunks is ticked.
		 */
		private JComboBox chunkSize;
		/**
		 * Stored by index: 0 for days, 1 for hours.
		 */
		private JComboBox ageUnits;
		private JTextField ageValue;
		private final MailToOptions owner;
		
		
		/**
		 * Creates every control from its property or a default, using fixed bounds that match the
		 * captions drawn in paint. The chunk and age controls start enabled only when their boxes
		 * are ticked.
		 */
		public FormatOptions(MailToOptions gN) {
			super();
			owner = gN;

			comments = new String[3];
			comments[0] = "The eMail page content can be selected and formatted using";
			comments[1] = "various options. Some options will include automatic encryption.";
			comments[2] = "Only text, html and jpeg Mime types are supported by most eMail tools.";
			
			setHeading(NCaseUI.getIcon("mailbox.gif"), comments);          

			showBars = new JCheckBox("Show Colour Bars");
			showBars.setSelected(NCaseUI.getBoolean("Mail.to.showColorBars", false));
			showBars.putClientProperty("action", "ShowColorBars");
			showBars.addActionListener(this);
			showBars.setBounds(8, 104, 150, 24);
			add(showBars);

			anno = new JCheckBox("Show Annotation");
			anno.setSelected(NCaseUI.getBoolean("Mail.to.showAnnotation", true));
			anno.putClientProperty("action", "ShowAnnotation");
			anno.addActionListener(this);
			anno.setBounds(8, 104+30, 190, 24);
			add(anno);

			cursors = new JCheckBox("Show Cursors");
			cursors.setSelected(NCaseUI.getBoolean("Mail.to.showCursors", true));
			cursors.putClientProperty("action", "ShowCursors");
			cursors.addActionListener(this);
			cursors.setBounds(8, 164, 150, 24);
			add(cursors);

			diag = new JCheckBox("Include Diagnosis");
			diag.setSelected(NCaseUI.getBoolean("Mail.to.showDiagnosis", true));
			diag.putClientProperty("action", "ShowDiagnosis");
			diag.addActionListener(this);
			diag.setBounds(8, 226, 150, 24);
			add(diag);

			hist = new JCheckBox("Include History");
			hist.setSelected(NCaseUI.getBoolean("Mail.to.showHistory", true));
			hist.putClientProperty("action", "ShowHistory");
			hist.addActionListener(this);
			hist.setBounds(8, 256, 150, 24);
			add(hist);

			ButtonGroup bg = new ButtonGroup();
			sendClasses = new JCheckBox("Encode as Java classes");
			sendClasses.setSelected(NCaseUI.getBoolean("Mail.to.classes"));
			sendClasses.addActionListener(this);
			sendClasses.setBounds(168-6, 100+4, 150, 24);
			bg.add(sendClasses); 
			add(sendClasses);

			sendDicom = new JCheckBox("Encode as a single DICOM stream");
			sendDicom.setSelected(NCaseUI.getBoolean("Mail.to.study"));
			sendDicom.addActionListener(this);
			sendDicom.setBounds(168-6, 100+30+30, 300, 24);
			bg.add(sendDicom); 
			add(sendDicom);


			sendSeries = new JCheckBox("Encode each DICOM series as a separate email");
			sendSeries.setSelected(NCaseUI.getBoolean("Mail.to.series"));
			sendSeries.addActionListener(this);
			sendSeries.setBounds(168-6, 100+30+30+40, 300, 24);
			bg.add(sendSeries); 
			add(sendSeries);
			
			sendChunks = new JCheckBox("Encode data in chunks and send as separate mails");
			sendChunks.setSelected(NCaseUI.getBoolean("Mail.to.chunk", true));
			sendChunks.addActionListener(this);
			sendChunks.setBounds(168-6, 100+30+30+40+40, 300, 24);
			bg.add(sendChunks);
			add(sendChunks); 

			chunkTitle = new JLabel("Chunk size:");
			chunkTitle.setEnabled(sendChunks.isSelected());
			chunkTitle.setBounds(168+117, 100+30+30+40+40+60, 100, 24);
			add(chunkTitle);

			// The items are strings, so setSelectedItem matches a stored string such as "2048". A
			// stored value that isn't in the list leaves the non-editable combo unchanged.
			String options[] = {"512", "1024", "2048", "4096"};
			chunkSize = new JComboBox(options);
			chunkSize.setSelectedItem(NCaseUI.getString("Mail.to.chunksize", "2048"));
			chunkSize.setEnabled(sendChunks.isSelected());
			chunkSize.setBounds(168+117+55, 100+30+30+40+40+60, 50, 24);
			add(chunkSize);

			chunkUnits = new JLabel("KBytes");
			chunkUnits.setEnabled(sendChunks.isSelected());
			chunkUnits.setBounds(168+117+55+55+1, 100+30+30+40+40+60, 50, 24);
			add(chunkUnits);

			showReply = new JCheckBox("Show mailed images in the email tool");
			showReply.setSelected(NCaseUI.getBoolean("Mail.willreply"));
			showReply.addActionListener(this);
			showReply.setBounds(8, 100+30+30+40+40+90, 400, 24);
			add(showReply);

			showAsRead = new JCheckBox("Show images as they arrive - dont wait for the complete set");
			showAsRead.setSelected(NCaseUI.getBoolean("Mail.showASAP", true));
			showAsRead.addActionListener(this);
			showAsRead.setBounds(8, 100+30+30+40+40+122, 400, 24);
			add(showAsRead);

			autoAge = new JCheckBox("Ask the mail server  to delete mail after a fixed period");
			autoAge.setSelected(NCaseUI.getBoolean("Mail.to.autoAge", true));
			autoAge.addActionListener(this);
			autoAge.setBounds(8, 100+30+30+40+40+160, 400, 24);
			add(autoAge);
			
			ageTitle = new JLabel("Keep for:");
			ageTitle.setEnabled(autoAge.isSelected());
			ageTitle.setBounds(168+117, 100+30+30+40+40+160+38, 50, 24);
			add(ageTitle);

			ageValue = new JTextField(NCaseUI.getString("Mail.to.maxAge", "7"));
			ageValue.setEnabled(autoAge.isSelected());
			ageValue.setBounds(168+117+55, 100+30+30+40+40+160+38, 50, 24);
			add(ageValue);

			String agekeys[] = {"Day(s)", "Hour(s)"};
			ageUnits = new JComboBox(agekeys);
			ageUnits.setEnabled(autoAge.isSelected());
			// The stored integer is used directly as the selected index.
			ageUnits.setSelectedIndex(NCaseUI.getInteger("Mail.to.ageUnits"));
			ageUnits.setBounds(168+117+55+55, 100+30+30+40+40+160+38, 70, 24);
			add(ageUnits);
		}

		/**
		 * Draws the section headings and small explanatory lines at fixed offsets next to the
		 * checkboxes.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			g.setFont(bold);
			g.setColor(Color.black);
			g.drawString("JPEG Options", 4, 105-15);			

			// A local baseline for caption positions, separate from the image tab's field of the
			// same name.
			int optionsBaseLine = 100;
			g.drawString("Extras", 4, optionsBaseLine+30+30+40+10);			

			g.drawString("MAIL Encoding Options", 162, 105-15);
			g.drawString("Client Options", 4, optionsBaseLine+30+30+40+40+85);

			g.setFont(small);	
			g.drawString("(Provides a higher level of information but requires the ", 180, 100+38);
			g.drawString("recipient to have the same version of software[5.3.5])", 180, 100+38+14);

			g.drawString("(Sent as one email with one image attachment)", 180, optionsBaseLine+30+30+32);			
			g.drawString("(A small number of self contained emails)", 180, optionsBaseLine+30+30+40+32);
			
			g.drawString("(A large number of fragmented emails - high security,", 180, optionsBaseLine+30+30+40+40+30);
			g.drawString("and fast image display as soon as data is available)", 180, optionsBaseLine+30+30+40+40+44);

			g.drawString("(Select this if you want the option to reply to a received email)", 30, optionsBaseLine+30+30+40+40+121);			

			g.drawString("(Requires lots of memory - switch off if you get \"Out Of Memory\" errors)", 30, optionsBaseLine+30+30+40+40+154);			

			g.drawString("(Requires the MailAger Daemon running on the Mail server)", 30, optionsBaseLine+30+30+40+40+192);			
		}

		/**
		 * All twelve checkboxes here report to this handler, so after any click the chunk and age
		 * controls are re-enabled to match before the superclass handler runs.
		 */
		public void actionPerformed(ActionEvent e) {
			enableChunkAndAge();
			
			super.actionPerformed(e);
		}

		/**
		 * The chunk size controls follow sendChunks, and the age controls follow autoAge.
		 */
		private void enableChunkAndAge() {
			chunkTitle.setEnabled(sendChunks.isSelected());
			chunkSize.setEnabled(sendChunks.isSelected());
			chunkUnits.setEnabled(sendChunks.isSelected());

			ageTitle.setEnabled(autoAge.isSelected());
			ageValue.setEnabled(autoAge.isSelected());
			ageUnits.setEnabled(autoAge.isSelected());
		}
		
		public void init() {
			showBars.setSelected(NCaseUI.getBoolean("Mail.to.showColorBars", false));
			anno.setSelected(NCaseUI.getBoolean("Mail.to.showAnnotation", true));
			cursors.setSelected(NCaseUI.getBoolean("Mail.to.showCursors", true));
			diag.setSelected(NCaseUI.getBoolean("Mail.to.showDiagnosis", true));
			hist.setSelected(NCaseUI.getBoolean("Mail.to.showHistory", true));
			sendClasses.setSelected(NCaseUI.getBoolean("Mail.to.classes"));
			sendDicom.setSelected(NCaseUI.getBoolean("Mail.to.study"));
			sendSeries.setSelected(NCaseUI.getBoolean("Mail.to.series"));
			sendChunks.setSelected(NCaseUI.getBoolean("Mail.to.chunk", true));
			chunkSize.setSelectedItem(NCaseUI.getString("Mail.to.chunksize", "2048"));
			showReply.setSelected(NCaseUI.getBoolean("Mail.willreply"));
			showAsRead.setSelected(NCaseUI.getBoolean("Mail.showASAP", true));
			autoAge.setSelected(NCaseUI.getBoolean("Mail.to.autoAge", true));
			ageValue.setText(NCaseUI.getString("Mail.to.maxAge", "7"));
			ageUnits.setSelectedIndex(NCaseUI.getInteger("Mail.to.ageUnits"));
			// Called last, so the enabled states match the values just loaded.
			enableChunkAndAge();
		}

		public void apply() {
			NCaseUI.addProperty("Mail.to.showColorBars", ""+showBars.isSelected());
			NCaseUI.addProperty("Mail.to.showAnnotation", ""+anno.isSelected());
			NCaseUI.addProperty("Mail.to.showCursors", ""+cursors.isSelected());
			NCaseUI.addProperty("Mail.to.showDiagnosis", ""+diag.isSelected());
			NCaseUI.addProperty("Mail.to.showHistory", ""+hist.isSelected());
			NCaseUI.addProperty("Mail.to.classes", ""+sendClasses.isSelected());
			NCaseUI.addProperty("Mail.to.study", ""+sendDicom.isSelected());
			NCaseUI.addProperty("Mail.to.series", ""+sendSeries.isSelected());
			NCaseUI.addProperty("Mail.to.chunk", ""+sendChunks.isSelected());
			// The selected chunk item and the age text are stored as given; ageValue uses a plain
			// document, so any text is accepted.
			NCaseUI.addProperty("Mail.to.chunksize", ""+chunkSize.getSelectedItem());
			NCaseUI.addProperty("Mail.willreply", ""+showReply.isSelected());
			NCaseUI.addProperty("Mail.showASAP", ""+showAsRead.isSelected());
			NCaseUI.addProperty("Mail.to.autoAge", ""+autoAge.isSelected());
			NCaseUI.addProperty("Mail.to.maxAge", ageValue.getText());
			NCaseUI.addProperty("Mail.to.ageUnits", ""+ageUnits.getSelectedIndex());
		}
	}			

	/**
	 * A document that accepts only inserts made entirely of the digits 0-9; the width and height
	 * fields use it.
	 */
	private static class IntegerDocument extends PlainDocument {
		private final MailToOptions owner;

		private IntegerDocument(MailToOptions gN){
			owner = gN;			
		}

		/**
		 * An insert containing any non-digit, including a sign, a space or a decimal point, is
		 * dropped as a whole with a beep, so pasting "12a" inserts nothing. setText goes through
		 * this method too, so values written by the code must be digits only.
		 */
		public void insertString(int off, String str, AttributeSet a) throws BadLocationException {
			// A null insert is ignored without a beep.
			if(str == null) return;

			for(int i = 0; i < str.length(); ++i){
				char c = str.charAt(i);
				if((c < '0') || (c > '9')) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			}
			// Reached only when every character passed the check; an empty string also passes.
			super.insertString(off, str, a);
		}
	}	
}
