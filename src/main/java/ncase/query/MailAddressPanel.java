package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** MailAddressPanel is a component which presents
 * several rows of mail addresses
 * and provides methods to quickly add or remove names
 * from the To: Cc: and Bcc: fields of an email message
 * it migh also validate the email addresses ...
 */
public class MailAddressPanel extends JScrollPane implements ActionListener {
    /**
     * Only one listener is kept; adding another replaces it.
     */
    private MailListener listener;	
	private boolean informedToAvailable;
	
	public MailAddressPanel() {
		setViewportView( new AddressPane(this, this) );
	}
	
	public int getToCount() {
		return getAddressPane().getToCount();
	}
	
	public String[] getTo() {
		return getAddressPane().getTo();
	}
	
	public String[] getCC() {
		return getAddressPane().getCC();
	}
	
	public String[] getBCC() {
		return getAddressPane().getBCC();
	}
	
	/** if an To: address is added, then we'll send a mail update event
	 * saying so.
	 */
	public void addMailListener(MailListener l) {
		listener = l;
	}
	
	/**
	 * Fires only when the result changes: 1 when the first valid To: address appears, 2 when the
	 * last one disappears. Repeated edits in between send nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		if (listener == null)
			return;
			
		if (getToCount() > 0) {
			if (!informedToAvailable) {
				listener.mailUpdate(new MailEvent(1,
				this, null));
				informedToAvailable = true;
			}
		} else {
			if (informedToAvailable) {
				listener.mailUpdate(new MailEvent(2,
				this, null));
				informedToAvailable = false;
			}
		}
	}
	
	public Dimension getPreferredSize() {
		return getAddressPane().getPreferredSize();
	}
	
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	public void setDefaultAddress(String email) {
		getAddressPane().setTo(email, 0);
	}
	
	private AddressPane getAddressPane() {
		// The viewport view is always the AddressPane set in the constructor.
		return (AddressPane) getViewport().getView();
	}
	
	/** holds all address lines
	 * using a top %
	 */
	private static class AddressPane extends JComponent {
		private final MailAddressPanel outer;
		
		public AddressPane(MailAddressPanel o, ActionListener l) {
			outer = o;
			
			// Starts with three lines: the first is To:, the other two are cc:.
			setLayout(null);
			add(new AddressComponent(o, l));
			add(new AddressComponent(o, l, 1));
			add(new AddressComponent(o, l, 1));
		}
		
		/** counts the number of addresses
		 * with an associated TO:
		 */
		public int getToCount() {
			int count;
			int num = getComponentCount();
			
			count = 0;
			for (int ii = 0; ii < num; ii++)
				if ( ((AddressComponent) getComponent(ii)).isValidToAddress() )
					count++;
							
			return count;		
		}
		
		/** counts the number of addresses
		 * with an associated CC:
		 */
		public int getCCCount() {
			int count;
			int num = getComponentCount();
			
			count = 0;
			for (int ii = 0; ii < num; ii++)
				if ( ((AddressComponent) getComponent(ii)).isValidCCAddress() )
					count++;							
			return count;		
		}

		/** counts the number of addresses
		 * with an associated BCC:
		 */
		public int getBCCCount() {
			int count;
			int num = getComponentCount();
			
			count = 0;
			for (int ii = 0; ii < num; ii++)
				if ( ((AddressComponent) getComponent(ii)).isValidBCCAddress() )
					count++;							
			return count;		
		}		
		
		/** return the strings on all the lines which
		 * are marked for TO: adressing
		 */
		public String[] getTo() {
			String[] to;
			int count;
			int num = getComponentCount();
			
			// Sized by a separate count pass. The same predicate fills it, so the two passes agree
			// unless a line changes in between.
			to = new String[getToCount()];
			
			count = 0;
			for (int ii = 0; ii < num; ii++) {
				AddressComponent addr = (AddressComponent) getComponent(ii);
				if ( addr.isValidToAddress() )
					to[count++] = addr.getAddress();
			}	
			
			return to;
		}
		
		/** return the strings on all the lines which
		 * are marked for CC: adressing
		 */
		public String[] getCC() {
			String[] to;
			int count;
			int num = getComponentCount();
			
			to = new String[getCCCount()];
			
			count = 0;
			for (int ii = 0; ii < num; ii++) {
				AddressComponent addr = (AddressComponent) getComponent(ii);
				if ( addr.isValidCCAddress() )
					to[count++] = addr.getAddress(); 
			}	
			
			return to;
		}		

		/** return the strings on all the lines which
		 * are marked for BCC: adressing
		 */
		public String[] getBCC() {
			String[] to;
			int count;
			int num = getComponentCount();
			
			to = new String[getBCCCount()];
			
			count = 0;
			for (int ii = 0; ii < num; ii++) {
				AddressComponent addr = (AddressComponent) getComponent(ii);
				if ( addr.isValidBCCAddress() )
					to[count++] = addr.getAddress();
			}	
			
			return to;
		}			
		
		public void doLayout() {
			int num = getComponentCount();
			Dimension size = getSize();	
			// Equal-height rows by integer division. The last row takes the remainder, so 100
			// pixels over 3 rows gives 33, 33, 34.
			int h = (size.height / num);
			int y = 0;
			
			for (int ii = 0; ii < num; ii++) {
				JComponent addr = (JComponent) getComponent(ii);
				
				if (ii == num - 1)   // adjust for roundoff
					h = size.height - y;
					
				addr.setBounds(0, y, size.width, h);		
				addr.doLayout();
				
				y += h;		
			}
		
		}
		
		/**
		 * spot is a row index into this pane; 0 is the first To: line.
		 */
		public void setTo(String email, int spot) {
			((AddressComponent) getComponent(spot)).setTo(email);
		}
		
		/** calculate the w & h of the whole thing
		 */
		public Dimension getPreferredSize() {
			// Width is that of the widest row, and height is the sum of all rows.
			Dimension size = new Dimension(0, 0);
			Dimension newSize;
			
			int num = getComponentCount();
			
			for (int ii = 0; ii < num; ii++) {
				JComponent comp = (JComponent) getComponent(ii);
				newSize = comp.getPreferredSize();
				
				if (newSize.width > size.width)
					size.width = newSize.width;
				
				size.height += newSize.height;
			}
			
			return size;
		}
	}
	
	/** a To/cc/Bcc button next to an address line, both reporting
	 * their changes to the given listener
	 */
	private static class AddressComponent extends JComponent {
		private final MailAddressPanel outer;
		
		public AddressComponent(MailAddressPanel o, ActionListener l) {
			this(o, l, 0);
		}
		
		public AddressComponent(MailAddressPanel o, ActionListener l, int method) {
			outer = o;
			
			setLayout(null);
			// The button must stay at index 0 and the text line at index 1, because every accessor
			// casts by that position.
			add( new ToCCorBcc(o, l, method), 0);
			add( new AddressLine(o, l),       1);
		}
		
		/** is there a TO: address
		 */
		public boolean isValidToAddress() {
			ToCCorBcc tocc = (ToCCorBcc) getComponent(0);
			AddressLine addr = (AddressLine) getComponent(1);
			
			if (tocc.isTo() && addr.isEmailAddress() )
				return true;
			else
				return false;
		}

		/** is there a CC: address
		 */
		public boolean isValidCCAddress() {
			ToCCorBcc tocc = (ToCCorBcc) getComponent(0);
			AddressLine addr = (AddressLine) getComponent(1);
			
			if (tocc.isCC() && addr.isEmailAddress() )
				return true;
			else
				return false;
		}

		/** is there a BCC: address
		 */
		public boolean isValidBCCAddress() {
			ToCCorBcc tocc = (ToCCorBcc) getComponent(0);
			AddressLine addr = (AddressLine) getComponent(1);
			
			if (tocc.isBCC() && addr.isEmailAddress() )
				return true;
			else
				return false;
		}
		
		public void setTo(String email) {
			ToCCorBcc tocc = (ToCCorBcc) getComponent(0);
			AddressLine addr = (AddressLine) getComponent(1);
			
			tocc.setTo();
			addr.setText(email);
		}
		
		public String getAddress() {
			return ( (AddressLine) getComponent(1)).getText();
		}

		public void doLayout() {
			Dimension size = getSize();
			
			JComponent to = (JComponent) getComponent(0);
			Dimension toSz = to.getPreferredSize();
			to.setBounds(0, 0, toSz.width, size.height);
			
			JComponent addr = (JComponent) getComponent(1);
			// The text line fills whatever width the button leaves.
			addr.setBounds(toSz.width, 0, size.width - toSz.width, size.height);
		}
		
		public Dimension getPreferredSize() {
			Dimension size1 = ((JComponent) getComponent(0)).getPreferredSize();
			Dimension size2 = ((JComponent) getComponent(1)).getPreferredSize();
			
			if (size1.height > size2.height)
				return new Dimension(size1.width + size2.width, size1.height);
			else
				return new Dimension(size1.width + size2.width, size2.height);
		}
	
	}
	
	/** a simple button flip'nflop'r to 
	 * decide whether an email is to, cc or bcc
	 * need to set its listener to something to avoid an NPE
	 */
	private static class ToCCorBcc extends JButton implements ActionListener {
		private String[] labels;
		private int index;
		private ActionListener l;
		private final MailAddressPanel outer;
		
		public ToCCorBcc(MailAddressPanel o, ActionListener _thru, int method) {
			outer = o;
			labels = new String[] {"To:", "cc:", "Bcc:" };
			index = 0;
			l = _thru;
			// method picks the starting label: 0 is To:, 1 is cc:, 2 is Bcc:. Any other value
			// throws here.
			setText(labels[method]);
			index = method;
			setBackground(Color.lightGray);
			addActionListener(this);
			setVerticalTextPosition(CENTER);
			setHorizontalTextPosition(RIGHT);
			setHorizontalAlignment(RIGHT);
			setFocusPainted(false);
			setMargin(new Insets(2, 4, 4, 2));
		}
		
		public boolean isTo() {
			// index only grows on clicks, so the role is taken modulo 3 to cycle To:, cc:, Bcc:,
			// To:, and so on.
			return (index % labels.length == 0);
		}
		
		public boolean isCC() {
			return (index % labels.length == 1);
		}
		
		public boolean isBCC() {
			return (index % labels.length == 2);
		}
		
		public void setTo() {
			index = 0;
			setText( labels[index] );
		}
		
		public Dimension getPreferredSize() {
			return new Dimension(64, 18);
		}
		
		public void actionPerformed(ActionEvent e) {
			index++;
			setText( labels[index % labels.length] );
			// Passes the click on, so the panel can recount its To: addresses. The listener must
			// not be null.
			l.actionPerformed(e);
		}
	}
	
	private static class AddressLine extends JTextField 
	implements DocumentListener {
		private ActionListener l;
		private boolean validAddress;
		private final MailAddressPanel outer;
		
		public AddressLine(MailAddressPanel o, ActionListener _l) {
			super("");
			outer = o;
				
			l = _l;
			setBackground(Color.white);
			setForeground(Color.black);
			addActionListener(_l);
			getDocument().addDocumentListener(this);
		}
		
		public boolean isEmailAddress() {
			String email = getText();
			int idx;
			
			if (email == null || email.length() < 3)
				return false;
			else {
				idx = email.trim().indexOf("@");
				// no usable '@', so accept only the "name <address>" form
				if (idx <= 1 || idx >= email.length() - 2) {
					idx = email.trim().indexOf("<");
					if (idx >= 0 && 
						email.trim().lastIndexOf(">") > idx+2 )
						return true; 
					else
						return false;
				} else
					return true;
			}
		}
		
		public void paint(Graphics g) {
			super.paint(g);
			Dimension size = getSize();
			
			g.setColor(Color.black);
			g.drawLine(0, 0, size.width-1, 0);
			g.drawLine(size.width - 1, 0, size.width - 1, size.height -1);
			g.drawLine(size.width - 1, size.height - 1, 0, size.height -1);
			g.drawLine(0, size.height -1, 0, 0);
		}
		
		public void insertUpdate(DocumentEvent e) {
			changed();
		}
		
		public void removeUpdate(DocumentEvent e) {
			changed();
		}
		
		public void changedUpdate(DocumentEvent e) {
			changed();
		}
		
		/**
		 * Events are sent only when validity flips, not on every keystroke. Their command strings
		 * say "addTo" and "removeTo" whatever the role button shows.
		 */
		private void changed() {
			if (isEmailAddress()) {
				if (!validAddress) {
					validAddress = true;
					l.actionPerformed(new ActionEvent(this, 
										ActionEvent.ACTION_PERFORMED, "addTo"));
				}
			} else {
				if (validAddress) {
					validAddress = false;
					l.actionPerformed(new ActionEvent(this, 
										ActionEvent.ACTION_PERFORMED, "removeTo"));
				}
			}
				
		}
	}
}
