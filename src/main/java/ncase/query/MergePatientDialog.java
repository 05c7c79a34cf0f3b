/*
 * Shows a modal dialog listing patients, lets the user choose which one survives, and merges the
 * others into it by sending one HL7 ADT A18 message per unchosen patient to the given service.
 * MergePanel stacks a PatientPanel for each patient, and checking one of them clears the others.
 * Continue disables the dialog, swaps the button for BusyPanel's animation and runs the sends on a
 * separate thread. If a send fails, the dialog is re-enabled for another try. If all succeed, the
 * service is asked to re-query and the dialog is hidden.
 */
package ncase.query;

import com.hl7.core.messages.ADT;
import com.hl7.util.HL7Factory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import ncase.tree.Thumbnail;
import ncase.util.DicomName;
import ncase.util.Disposable;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Used to merge multiple patients into a new one
 * 
 *
 */
public class MergePatientDialog extends JDialog implements ActionListener,Disposable,Runnable {
	/**
	 * Receives the merge messages and the follow-up query; dispose sets it to null.
	 */
	private HL7ListModel theRis;
	
	/**
	 * Create the dialog
	 * @param frame parent frame
	 * @param title Dialog title
	 * @param patients A Vector of Hdr objects, one for each patient to be merged
	 * @param ris HL7 service to send messages to
	 */
	public MergePatientDialog(Frame frame,String title,Vector patients,HL7ListModel ris) {
		// The third argument makes the dialog modal.
		super(frame,title,true);
		
		theRis=ris;
		initialize(patients);
	}
	
	// gui initialization.. boring
	private void initialize(Vector patients) {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// The dialog is passed both as owner and as listener, so Continue's "go" command reaches
		// this class's actionPerformed.
		MergePanel mp=new MergePanel(this,this,patients);
		// getMergePanel depends on the content pane being this scroll pane wrapping the panel.
		setContentPane(new JScrollPane(mp));
		
		// pack sizes the dialog from MergePanel.getPreferredSize, which must happen before the
		// size is read for centring.
		pack();
		
		Dimension size=getSize();
		Dimension screenSize=new Dimension(1024,768);
		
		// fall back to 1024x768 if the screen size can't be read
		try {
			screenSize=Toolkit.getDefaultToolkit().getScreenSize();
		} catch (Exception e) {
			// XXX should warn user
		}
		
		// Centres the dialog; for example, a 500x300 dialog on a 1024x768 screen lands at
		// (262,234).
		setLocation((screenSize.width-size.width)/2,(screenSize.height-size.height)/2);
		
		setResizable(false);
	}
	
	// Get the merge panel
	private MergePanel getMergePanel() {
		// Unwraps the scroll pane set in initialize; replacing the content pane breaks this cast.
		return (MergePanel)((JScrollPane)getContentPane()).getViewport().getView();
	}
	
	/**
	 * Start the merge when Continue is pressed
	 */
	public void actionPerformed(ActionEvent e) {
		String action=e.getActionCommand();
		MergePanel mp=getMergePanel();
		
		if ("go".equals(action)) {
			// Blocks further input, such as a second Continue, while the messages are sent.
			setEnabled(false);
			mp.setBusy(true);
			// The sends run off the Swing event thread, so BusyPanel's timer can keep animating.
			new Thread(this).start(); // turn the crank in a seperate thread
		}
	}
	
	/**
	 * dispose
	 */
	public void dispose() {
		// Stops the busy timer so it does not keep firing after the window closes.
		getMergePanel().setBusy(false);
		theRis=null;
		super.dispose();
	}
	
	/**
	 * Turn the crank...
	 */
	public void run() {
		// On failure the dialog stays open and re-enabled, so the user can press Continue again.
		if (implementMerge()) {
			setVisible(false);
		}
	}
	
	private boolean implementMerge() {
		MergePanel mp=getMergePanel();
		
		// generate messages
		
		Hdr goodPatient=mp.getGoodDetails();
		// Holds every unselected patient in panel order; with a single patient it is empty and
		// nothing is sent.
		Hdr [] badPatients=mp.getBadDetails();
		ADT mergeMessage;
		
		for (int i=0;i<badPatients.length;i++) {
			// Builds one A18 merge message per unselected patient, with the selected patient as
			// the surviving record.
			mergeMessage=HL7Factory.createADTMessage(goodPatient,"A18","ACMEIMG","RIS","AI","WEBCLIENT",badPatients[i]);
			
			try {
				theRis.sendMessage(mergeMessage.toString());
			} catch (Exception e) {
				// sending failed; leave the panel as it is so the user can try again
				setEnabled(true);
				mp.setBusy(false);
				// Messages sent before the failing one stay sent; a retry starts again from the
				// first unselected patient.
				return false;
			}
		}
		
		// refresh the list so the merged patient shows up
		try {
			// A failed refresh is ignored; the merge still counts as done.
			theRis.scheduleQuery();
		} catch (Exception e) {
		}
			
		setEnabled(true);
		mp.setBusy(false);
		return true;
	}
	
	/**
	 * Uses a null layout; its children are added in this order: the patient panels, the busy
	 * panel, then the Continue button.
	 */
	private static class MergePanel extends JPanel implements ActionListener {
		private JButton cont;
		private BusyPanel bp;
		private final MergePatientDialog dialog;
		
		public MergePanel(MergePatientDialog dialog,ActionListener al,Vector patients) {
			this.dialog = dialog;
			setLayout(null);
			setBackground(Color.white);
			
			for (int i=0;i<patients.size();i++) {
				PatientPanel pp=new PatientPanel(dialog,(Hdr)patients.elementAt(i),this);
				
				// The first patient starts as the one that survives.
				pp.setSelected(i==0);
				add(pp);
			}
			
			bp=new BusyPanel(dialog);
			bp.setVisible(false);
			add(bp);
			
			cont=new JButton(NCaseUI.getTranslation("Continue"));
			cont.setActionCommand("go");
			// Continue reports to the dialog, while each checkbox reports to this panel.
			cont.addActionListener(al);
			add(cont);
		}
		
		/**
		 * The busy state swaps the button for the animation, disables every patient panel and
		 * shows a wait cursor; false reverses each step.
		 */
		public void setBusy(boolean busy) {
			bp.setBusy(busy);
			bp.setVisible(busy);
			cont.setVisible(!busy);
			cont.setEnabled(!busy);
			
			// now.. go around Panel's and enable/disable all them
			// buttons
			
			for (int i=0;i<getComponentCount();i++) {
				Component comp=getComponent(i);
				
				if (comp instanceof PatientPanel) {
					((PatientPanel)comp).setEnabled(!busy);
				}
			}
			
			if (busy) {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			} else {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
		
		/**
		 * Pushes the cursor to direct children; PatientPanel passes it on to its own children.
		 */
		public void setCursor(Cursor c) {
			super.setCursor(c);
			
			for (int i=0;i<getComponentCount();i++) {
				getComponent(i).setCursor(c);
			}
		}
		
		/**
		 * Returns the first selected patient's details, or null if none is checked.
		 */
		public Hdr getGoodDetails() {
			for (int i=0;i<getComponentCount();i++) {
				Component comp=getComponent(i);
				
				if (comp instanceof PatientPanel) {
					PatientPanel pp=(PatientPanel)comp;
					
					if (pp.getSelected()) {
						return pp.getDetails();
					}
				}
			}
			
			return null;
		}
		
		public Hdr [] getBadDetails() {
			Vector bads=new Vector();
			
			for (int i=0;i<getComponentCount();i++) {
				Component comp=getComponent(i);
				
				if (comp instanceof PatientPanel) {
					PatientPanel pp=(PatientPanel)comp;
					
					if (!pp.getSelected()) {
						bads.addElement(pp.getDetails());
					}
				}
			}
			
			Hdr [] hdrs=new Hdr[bads.size()];
			
			for (int i=0;i<hdrs.length;i++) {
				hdrs[i]=(Hdr)bads.elementAt(i);
			}
			
			return hdrs;
		}
		
		// Called when a checkbox is selected
		// need to turn off all the other checkboxes
		public void actionPerformed(ActionEvent e) {
			// The source is always a PatientPanel's checkbox, including the one passed by
			// mousePressed, so its parent is that panel.
			Component source=(Component)e.getSource();
			PatientPanel pp=(PatientPanel)source.getParent();
			boolean selected=pp.getSelected();
			
			for (int i=0;i<getComponentCount();i++) {
				Component comp=getComponent(i);
				
				if (comp instanceof PatientPanel) {
					PatientPanel tp=(PatientPanel)comp;
					
					if (tp==pp) {
						tp.setIcon();
					} else {
						// Every other panel takes the opposite of the clicked panel's new state.
						// Checking one clears the rest, but unchecking the checked one selects all
						// the others; with three patients, two become selected.
						tp.setSelected(!selected);
					}
				}
			}
		}
		
		/**
		 * Sums the preferred height of every child, including the busy panel and button, then adds
		 * a 48 pixel margin; width is the widest child.
		 */
		public Dimension getPreferredSize() {
			Dimension d=new Dimension(0,0);
			
			for (int i=0;i<getComponentCount();i++) {
				Dimension cd=getComponent(i).getPreferredSize();
				
				d.height+=cd.height;
				
				if (cd.width>d.width) {
					d.width=cd.width;
				}
			}
			
			d.height+=48;
			return d;
		}
		
		public void doLayout() {
			int y=0;
			Dimension size=getSize();
			
			for (int i=0;i<getComponentCount();i++) {
				Component comp=getComponent(i);
				
				if (comp instanceof PatientPanel) {
					Dimension cd=comp.getPreferredSize();
					
					// Patient panels are stacked from the top at full width; y ends just below the
					// last one.
					comp.setBounds(0,y,size.width,cd.height);
					y+=cd.height;
				}
			}
			
			Dimension contSize=cont.getPreferredSize();
			
			// Pins Continue to the bottom-right corner with an 8 pixel margin.
			cont.setBounds(size.width-(contSize.width+8),size.height-(contSize.height+8),contSize.width,contSize.height);
			
			// The busy panel fills the space below the patients, left of the button.
			bp.setBounds(4,y,size.width-(contSize.width+14), size.height-y);
		}
	}
	
	private static class BusyPanel extends JPanel implements ActionListener {
		private JLabel line1,line2,line3;
		private JLabel cine;
		private JProgressBar bar;
		private Timer timer;
		private int frame;
		private int progress;
		private final MergePatientDialog dialog;
		
		public BusyPanel(MergePatientDialog dialog) {
			this.dialog = dialog;
			// Frame numbers run from 1 to 50 and match the diary image names.
			frame=1;
			progress=1;
			setLayout(null);
			setOpaque(false);
			
			line1=new JLabel(NCaseUI.getTranslation("Merging Patient Data")+"...");
			add(line1);
			
			line2=new JLabel(NCaseUI.getTranslation("This can take several minutes if there is a lot of study data")+".");
			add(line2);
			
			line3=new JLabel(NCaseUI.getTranslation("Please be Patient !"));
			add(line3);
			
			cine=new JLabel(NCaseUI.getIcon("diary/1.png")); // little diary animation
			add(cine);
			
			bar=new JProgressBar(JProgressBar.HORIZONTAL,0,200);
			// should really be based on data size, not an arbitary min/max
			
			add(bar);
			
			// Fires on the Swing event thread every 100 ms; it only runs between setBusy(true) and
			// setBusy(false).
			timer=new Timer(100,this);
			// 100 ms update
			timer.setRepeats(true);
		}
		
		public void actionPerformed(ActionEvent e) {
			// Each 50-frame loop takes about 5 seconds and advances progress once.
			frame++;
			
			// Traced: the first loop moves progress 1 to 2, then jumps it to 12. Each later loop
			// adds one, and reaching 20 jumps it to 70. Passing 200 drops it back to 150, so the
			// bar never fills.
			if (frame>50) {
				frame=1;
				progress++;
				
				// Slow down progress bar..
				
				if (progress==2) {
					progress+=10;
				} else if (progress==20) {
					progress+=50;
				} else if (progress>200) {
					progress=150;
				}
				
				bar.setValue(progress);
			}
			
			// Loads diary/1.png through diary/50.png in turn.
			cine.setIcon(NCaseUI.getIcon("diary/"+frame+".png"));
			repaint();
		}
		
		public void doLayout() {
			Dimension size=getSize();
			Dimension cd=line1.getPreferredSize();
			
			// Every row uses line1's height as its line height.
			line1.setBounds(0,0,size.width,cd.height);
			line2.setBounds(0,cd.height+2,size.width,cd.height);
			cine.setBounds(0,cd.height*2+14,32,32);
			line3.setBounds(34,cd.height*2+14,size.width-34,cd.height);
			bar.setBounds(34,cd.height*3+16,size.width-34,10);
		}
		
		public void setBusy(boolean busy) {
			if (busy) {
				timer.start();
			} else {
				timer.stop();
			}
		}
	}
	
	// small UI part to show a patient
	// XXX has a limited amount of detail about a patient at present
	private static class PatientPanel extends JPanel implements MouseListener {
		// Bunch of icons to show checked/ disabled states
		private JLabel name,icon,id,dob;
		private JCheckBox jcb;
		private ActionListener theListener;
		private Hdr details;
		
		/**
		 * good/bad are shown when enabled; disgood/disbad are disabled copies that the label shows
		 * while the panel is disabled.
		 */
		private Thumbnail good;
		private Thumbnail disgood;
		private Thumbnail bad;
		private Thumbnail disbad;
		private final MergePatientDialog dialog;
		
		public PatientPanel(MergePatientDialog dialog,Hdr details,ActionListener al) {
			this.dialog = dialog;
			setLayout(null);
			theListener=al;
			this.details=details;
			
			Font fbig=new Font("Arial",Font.BOLD,14);
			Font fsmall=new Font("Arial",Font.PLAIN,12);
			
			good=new Thumbnail(NCaseUI.getIcon("star.gif"));
			bad=new Thumbnail(NCaseUI.getIcon("unlink.gif"));
			disgood=new Thumbnail(NCaseUI.getIcon("star.gif"));
			disgood.setEnabled(false);
			disbad=new Thumbnail(NCaseUI.getIcon("unlink.gif"));
			disbad.setEnabled(false);
			
			// Starts with the unlink icon; MergePanel's setSelected call sets the right one.
			icon=new JLabel(bad);
			icon.addMouseListener(this);
			add(icon);
			
			jcb=new JCheckBox();
			// Checkbox actions go to MergePanel, which clears the other panels.
			jcb.addActionListener(al);
			jcb.setOpaque(false);
			add(jcb);
			
			// Reads DICOM Patient ID (0010,0020); the name (0010,0010) and birth date (0010,0030)
			// follow.
			String item=details.getString("[0x0010][0x0020]","");
			id=new JLabel(item);
			id.addMouseListener(this);
			id.setFont(fbig);
			add(id);
			
			item=DicomName.getFormattedName(details.getString("[0x0010][0x0010]"));
			name=new JLabel(item);
			name.addMouseListener(this);
			name.setFont(fsmall);
			add(name);
			
			item=NCaseUI.getFormattedDate(details.getString("[0x0010][0x0030]",""),null);
			
			dob=new JLabel(NCaseUI.getTranslation("DOB")+": "+item);
			dob.addMouseListener(this);
			dob.setFont(fsmall);
			add(dob);
			
			addMouseListener(this);
		}
		
		public Hdr getDetails() {
			return details;
		}
		
		public void setSelected(boolean sel) {
			jcb.setSelected(sel);
			// Updates the icon and background: a star on pale green when selected, unlink on white
			// otherwise.
			setIcon();
		}
		
		// XXX ummm.. doesn't change the enabled/disabled state
		public void setIcon() {
			if (getSelected()) {
				icon.setIcon(good);
				icon.setDisabledIcon(disgood);
				setBackground(new Color(220,255,220));
			} else {
				icon.setIcon(bad);
				icon.setDisabledIcon(disbad);
				setBackground(Color.white);
			}
			
			repaint();
		}
		
		public boolean getSelected() {
			return jcb.isSelected();
		}
		
		public Dimension getPreferredSize() {
			// A fixed size that MergePanel's layout and preferred height depend on.
			return new Dimension(500,80);
		}
		
		public void doLayout() {
			Dimension size=getSize();
			int y=8;
			
			icon.setBounds(2,y,48,48);
			jcb.setBounds(52,24,24,24);
			
			Dimension cd=id.getPreferredSize();
			
			id.setBounds(80,y,size.width-56,cd.height);
			y+=cd.height+2;
			
			cd=name.getPreferredSize();
			name.setBounds(80,y,size.width-56,cd.height);
			y+=cd.height+2;
			
			cd=dob.getPreferredSize();
			
			dob.setBounds(80,y,size.width-56,cd.height);
		}
		
		/**
		 * Passes the enabled state to the checkbox, labels and icon, so the disabled icons appear
		 * while busy.
		 */
		public void setEnabled(boolean enable) {
			super.setEnabled(enable);
			
			for (int i=0;i<getComponentCount();i++) {
				getComponent(i).setEnabled(enable);
			}
		}
		
		public void setCursor(Cursor c) {
			super.setCursor(c);
			
			for (int i=0;i<getComponentCount();i++) {
				getComponent(i).setCursor(c);
			}
		}
		
		public void mouseEntered(MouseEvent e) {
		}
		
		public void mouseExited(MouseEvent e) {
		}
		
		public void mouseClicked(MouseEvent e) {
		}
		
		public void mouseReleased(MouseEvent e) {
		}
		
		public void mousePressed(MouseEvent e) {
			// Ignores clicks while disabled during a merge.
			if (!isEnabled()) {
				return;
			}
			
			// A press anywhere on the panel toggles the checkbox. It then sends MergePanel the
			// same event a checkbox click would, since setSelected fires no action itself.
			jcb.setSelected(!getSelected());
			theListener.actionPerformed(new ActionEvent(jcb,ActionEvent.ACTION_PERFORMED,"selected"));
		}
	}
}
