/*
 * A modal dialog collects one entry: a name and an ID, plus, for most types, six address lines and
 * a phone and fax number. The nested panel builds these fields and fills them from comma-separated
 * initial strings. The dialog is also the action listener for the panel's two buttons, so any
 * press other than cancel marks it confirmed before it hides and disposes itself. Callers show the
 * dialog and wait for the modal call to return, then check getCancelled and read the values back
 * through getters that cast the content pane to the panel. The panel enables its add button only
 * while both name and ID are non-blank, and it places its children by hand.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ncase.tree.Thumbnail;
import ncase.util.EmptyStringTokenizer;
import ncase.util.NCaseUI;

/**
 * Wrapper for AddOrgPanel.
 */
public class AddOrgDialog extends JDialog implements ActionListener {

    /**
     * Starts false and is set only by a non-cancel button press, so closing the window through its
     * frame control also reads as cancelled.
     */
    private boolean notCancelled = false;

    public AddOrgDialog( 
	Frame frame, boolean update, String id, String name, 
	String addr, String phones, String title, String type, String pOrg) {
	// Modal, so a caller's setVisible(true) blocks until actionPerformed or the window close
	// disposes the dialog.
	super( frame, title, true);
	initDialog( update, id, name, addr, phones, type, pOrg);
    }

    public AddOrgDialog( 
	Dialog dialog, boolean update, String id, String name, 
	String addr, String phones, String title, String type, String pOrg) {
	// Same setup as the Frame-owned constructor, with a dialog as owner.
	super( dialog, title, true);
	initDialog( update, id, name, addr, phones, type, pOrg);
    }

    protected void initDialog(
	boolean update, String id, String name, 
	String addr, String phones, String type, String pOrg) {
	// Disposing on close leaves notCancelled false, which getCancelled reports as a cancel.
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	// Passes this dialog twice: once as the panel's owner reference and once as the listener for
	// both buttons.
	setContentPane( new AddOrgPanel(
	    this, type, update, id, name, addr, phones, pOrg, this) );
    }

    /**
     * Both buttons route here; the add button's command is "add" and the cancel button's is
     * "cancel", so only the cancel button leaves the result cancelled.
     */
    public void actionPerformed( ActionEvent ae) {
	if (! "cancel".equals( ae.getActionCommand()))
	    notCancelled = true;
	setVisible( false);
	dispose();
    }

    /**
     * These getters rely on initDialog having installed an AddOrgPanel as the content pane; any
     * other content pane makes the cast fail.
     */
    public String getID() {
	return ((AddOrgPanel) getContentPane()).getID();
    }

    /**
     * Overrides Component.getName, so it returns the typed name rather than a component name.
     */
    public String getName() {
	return ((AddOrgPanel) getContentPane()).getName();
    }

    /**
     * Six entries, one per address field; all are empty for mobile and folder types.
     */
    public String[] getAddress() {
	return ((AddOrgPanel) getContentPane()).getAddress();
    }

    /**
     * Phone and fax joined with commas plus a trailing comma, or ",," for mobile and folder types.
     */
    public String getPhones() {
	return ((AddOrgPanel) getContentPane()).getPhones();
    }

    public boolean getCancelled() { return ! notCancelled; }

    /**
     * With a null layout manager, doLayout places every child itself; the document listener keeps
     * the add button in step with the name and ID fields.
     */
    private static class AddOrgPanel 
	extends JPanel 
	implements DocumentListener {

	private JLabel icon, parentOrg, idLabel;
	private JTextField id;
	private JLabel nameLabel;
	private JTextField name;
	private JButton addb, cancelb;
	private JLabel[] addrLabel;
	private JTextField[] addr;
	private JLabel phoneLabel;
	private JTextField phone;
	private JLabel faxLabel;
	private JTextField fax;
	private final AddOrgDialog dialog;

	public AddOrgPanel( 
	    AddOrgDialog _dialog,
	    String type, boolean update, 
	    String id, String name, String addr, String phones, 
	    String pOrg, ActionListener al) {
	    dialog = _dialog;
	    setLayout( null);
	    setBackground( Color.white);

	    // A null parent name becomes empty, so the trim check below hides the caption instead of
	    // throwing.
	    if (pOrg == null) pOrg = "";
	    // MOBILE and FOLDER clear this flag, which drops the address, phone and fax rows and hides
	    // the ID row. Any other type, including null or unknown, keeps the full form, with the org
	    // icon as fallback.
	    boolean isOrganization = true;
	    if ("GROUP".equals( type))
		icon = new JLabel( NCaseUI.getIcon( "group.gif"));
	    else if ("PRACTICE".equals( type))
		icon = new JLabel( NCaseUI.getIcon( "editsitero.gif"));
	    else if ("SITE".equals( type))
		icon = new JLabel( NCaseUI.getIcon( "home.gif"));
	    else if ("MOBILE".equals( type)) {
		icon = new JLabel( NCaseUI.getIcon( "mobile.gif"));
                isOrganization = false;
             }
	    else if ("FOLDER".equals( type)) {
		icon = new JLabel( NCaseUI.getIcon( "filestorero.gif"));
                isOrganization = false;
            }
	    else
		icon = new JLabel( NCaseUI.getIcon( "org.gif"));
	    add( icon);
	    // The caption reads In:<parent> when updating and To:<parent> when adding, using the
	    // translated word.
	    if (update)
		parentOrg = new JLabel( NCaseUI.getTranslation("In") + ":" + pOrg);
	    else 
		parentOrg = new JLabel( NCaseUI.getTranslation("To") + ":" + pOrg);
	    add( parentOrg);
	    // Blank or whitespace-only parent names hide the caption, though doLayout still places it.
	    if (pOrg.trim().length()<1)
		parentOrg.setVisible(false);
		
	    nameLabel = new JLabel( NCaseUI.getTranslation( "Name"));
	    add( nameLabel);
	    // The initial text is set before the listener is attached, so it fires no document event.
	    this.name = new JTextField( name);
	    this.name.getDocument().addDocumentListener( this);
	    this.name.setBackground( Color.yellow);
	    add( this.name);

	    idLabel = new JLabel( NCaseUI.getTranslation( "ID"));
	    add( idLabel);
	    this.id = new JTextField( id);
	    this.id.getDocument().addDocumentListener( this);
	    // When updating, the ID is fixed: not editable and without the yellow background that
	    // marks the fields the add button depends on.
	    if (! update) this.id.setBackground( Color.yellow);
	    this.id.setEditable( ! update);
	    add( this.id);

            if (isOrganization) {
                // The six captions go through translation; their order matches the slots returned
                // by getAddress.
                String[] s = new String [] {
                    "Address 1", "Address 2", "Address 3",
                        "Town/City", "County", "Postcode"
                };
                addrLabel = new JLabel[ s.length];
                this.addr = new JTextField[ s.length];
                for( int i = 0; i < this.addr.length; i++) {
                    addrLabel[i] = new JLabel( NCaseUI.getTranslation( s[i]));
                    add( addrLabel[i]);
                    this.addr[i] = new JTextField();
                    // Every field gets the listener, so editing any of them re-evaluates the add
                    // button, even though only name and ID decide it.
                    this.addr[i].getDocument().addDocumentListener( this);
                    add( this.addr[i]);
                }
                if (addr != null) {        
                    EmptyStringTokenizer st = 
                        new EmptyStringTokenizer( addr, ",");
                    // Tokens fill the fields in order. A seventh token overruns the array, and the
                    // swallowed exception stops the loop, so extra parts are dropped and missing
                    // ones leave fields empty.
                    try {
                        int k = 0;
                        while (st.hasMoreTokens())
                            this.addr[k++].setText( st.nextToken());
                    } catch (Exception e) {}
                }
		
                phoneLabel = new JLabel( NCaseUI.getTranslation( "Phone"));
                add( phoneLabel);
                phone= new JTextField(); 
                phone.getDocument().addDocumentListener( this);
                add( phone);
                faxLabel = new JLabel( NCaseUI.getTranslation( "Fax"));
                add( faxLabel);
                fax = new JTextField();
                fax.getDocument().addDocumentListener( this);
                add( fax);
		
                if (phones != null) {
                    EmptyStringTokenizer st = 
                        new EmptyStringTokenizer( phones, ",");
                    try {
                        // The first token goes to phone and the second to fax; any exception here
                        // stops filling and leaves the remaining field empty.
                        this.phone.setText( st.nextToken());
                        this.fax.setText( st.nextToken());
                    } catch (Exception e) {}
                }
            } else {
                // For mobile and folder types the ID row stays in the panel but hidden; doLayout
                // still positions it.
                idLabel.setVisible(false);
                this.id.setVisible(false);
            }

            // Both button icons are 32-pixel square thumbnails.
            Dimension d = new Dimension( 32, 32);

            Thumbnail t = new Thumbnail( NCaseUI.getIcon( "roomro.gif"));
            t.setPreferredSize( d);

	    if (update)
		addb = new JButton( "Update", t);
	    else
		addb = new JButton( "Add", t);
            // actionPerformed treats the "add" command as confirmation, under either the Add or
            // the Update caption.
            addb.setActionCommand( "add");
	    addb.setHorizontalTextPosition( JLabel.CENTER);
	    addb.setVerticalTextPosition( JLabel.BOTTOM);
	    addb.addActionListener( al);

            t = new Thumbnail( NCaseUI.getIcon( "roomro.gif"));
            t.setPreferredSize( d);
            t.setEnabled( false);
            // A separate disabled thumbnail is shown while the button is off.
            addb.setDisabledIcon( t);

	    // Starts disabled even when an update supplies a name and ID; it turns on only after a
	    // document event in one of the listened fields.
	    addb.setEnabled( false);
            add( addb);

            t = new Thumbnail( NCaseUI.getIcon( "cancelroom.gif"));
            t.setPreferredSize( d);
            cancelb = new JButton( "Cancel", t);
	    cancelb.setActionCommand( "cancel");
	    cancelb.setHorizontalTextPosition( JLabel.CENTER);
	    cancelb.setVerticalTextPosition( JLabel.BOTTOM);
            cancelb.addActionListener( al);
            add( cancelb);

	}

	/**
	 * The null check matters because setText on the address, phone and fax fields fires these
	 * events before addb exists. The button is on only while both trimmed name and ID are
	 * non-empty, so a name of "  " keeps it off.
	 */
	public void removeUpdate( DocumentEvent e) {
	    if (addb == null) return;
	    addb.setEnabled( 
		name.getText().trim().length() > 0 &&
		id.getText().trim().length() > 0);
	}
	/**
	 * Same rule as removeUpdate, applied on insertion.
	 */
	public void insertUpdate( DocumentEvent e) {
	    if (addb == null) return;
	    addb.setEnabled( 
		name.getText().trim().length() > 0 &&
		id.getText().trim().length() > 0);
	}
	/**
	 * Same rule again for attribute changes.
	 */
	public void changedUpdate( DocumentEvent e) {
	    if (addb == null) return;
	    addb.setEnabled( 
		name.getText().trim().length() > 0 &&
		id.getText().trim().length() > 0);
	}

	public String getID() { return id.getText(); }

	public String getName() { return name.getText(); }

	public String[] getAddress() { 
	    String[] a;
	    // No address fields exist for mobile and folder types, so six empty strings keep the
	    // result length the same.
	    if (addr == null) {
		a = new String [] { "", "", "", "", "", "" };
                for( int i = 0; i < a.length; i++)
                    a[i] = "";
	    } else {
		a = new String [ addr.length];
		for ( int i = 0; i < addr.length; i++)
		    a[i] = addr[i].getText();
	    }
	    return a;
	}

	public String getPhones() { 
	    // A null phone field means the short form; otherwise a phone of "123" and an empty fax
	    // give "123,,".
	    if (phone == null) return ",,";
	    return phone.getText() + "," + fax.getText() + ",";
	}

        /**
         * Uses the panel's current size. The icon and caption go on top, then a right-aligned
         * label column with fields stretching to 2 pixels from the right edge, then the buttons in
         * the bottom-right corner.
         */
        public void doLayout() {
            Dimension d = getSize();
            int x = 2;
            int y = 4;
            Dimension s = icon.getPreferredSize();
            icon.setBounds( x, y, s.width, s.height);
            s = parentOrg.getPreferredSize();
            parentOrg.setBounds( x + icon.getPreferredSize().width + 2, y, 
				 s.width, s.height);

            // Rows start 12 pixels below the icon; every row takes the ID field's preferred height
            // and a 2-pixel gap.
            y += icon.getPreferredSize().height + 8 + 4;
            Dimension rowSize = id.getPreferredSize();
            s = idLabel.getPreferredSize();
	    Dimension s2 = nameLabel.getPreferredSize();
	    // widest label (excluding the parent caption) sets the label column
	    int max = 0;
	    // The icon is itself a JLabel, so its width also counts toward the label column.
	    for( int i = 0; i < getComponentCount(); i++) {
		Component c = getComponent( i);
		if (c != parentOrg && c instanceof JLabel) {
		    Dimension cs = c.getPreferredSize();
		    if (cs.width > max) max = cs.width;
		}
	    }
	    // Labels end at x and fields start at x + 2; a widest label of 60 gives x = 76 and, in a
	    // 324-wide panel, fields 244 wide.
	    x = max + 16;
            idLabel.setBounds( x - s.width, y, s.width, rowSize.height);
            id.setBounds( x + 2, y, d.width - (x + 4), rowSize.height);

            y += rowSize.height + 2;
	    nameLabel.setBounds( x - s2.width, y, s2.width, rowSize.height);
            name.setBounds( x + 2, y, d.width - (x + 4), rowSize.height);

            y += rowSize.height + 2;

            // Address, phone and fax rows exist only for the full form.
            if (addr != null) {

                for( int i = 0; i < addr.length; i++) {
                    s = addrLabel[i].getPreferredSize();
                    addrLabel[i].setBounds(
                        x - s.width, y, s.width, rowSize.height);
                    addr[i].setBounds( 
                        x + 2, y, d.width - (x + 4), rowSize.height);
                    y += rowSize.height + 2;
                }

                s = phoneLabel.getPreferredSize();
                phoneLabel.setBounds( x - s.width, y, s.width, rowSize.height);
                phone.setBounds( x + 2, y, d.width - (x + 4), rowSize.height);

                y += rowSize.height + 2;

                s = faxLabel.getPreferredSize();
                faxLabel.setBounds( x - s.width, y, s.width, rowSize.height);
                fax.setBounds( x + 2, y, d.width - (x + 4), rowSize.height);

            }

            s = addb.getPreferredSize();
            // Both buttons use the add button's preferred size, with Cancel 4 pixels to its left.
            // With 80-wide buttons in a 324-wide panel, Add sits at x 242 and Cancel at x 158.
            addb.setBounds( d.width - (s.width + 2), d.height - (s.height + 2), 
			    s.width, s.height);
	    cancelb.setBounds( d.width - (2*s.width + 6), d.height -(s.height + 2), 
			    s.width, s.height);

        }

        public Dimension getPreferredSize() {
            // Fixed sizes: 380 tall for the full form, 200 for the short mobile and folder form.
            if (addr != null)
                return new Dimension( 324, 380);
            else
                return new Dimension( 324, 200);
        }
    }

}
