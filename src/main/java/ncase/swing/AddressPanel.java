/*
 * Shows an address as a vertical stack of labels, grouping comma-separated parts into display
 * lines while keeping the whole comma-joined string for getAddress and postcode lookup. Each
 * setAddress call discards the previous labels, rebuilds them and lays them out again. getLine
 * reads a label back by index, and the sizing methods stack labels with 3-pixel gaps.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.StringTokenizer;

import javax.swing.JLabel;

import ncase.util.Address;

/**
 * A read-only component to present and format an address.
 */
public class AddressPanel extends LabelledPanel {

    private String address = null;
    private Font theFont = null;

    public AddressPanel( String label) {
        super( label);
        setOpaque( false);
        setLayout( null);
    }

    /**
     * @param address  single address String, commas separate lines.
     */
    public void setAddress( String address) { 
        this.address = address;
        removeAll();
        // A null address makes the tokenizer throw; the exception is swallowed, leaving no lines.
        try {
            StringTokenizer st = new StringTokenizer( address, ",");
            String t = "";
            for( int i = 0; st.hasMoreTokens(); ) {
                String tt = st.nextToken();
                // Whitespace-only parts are skipped and not counted.
                if (tt.trim().length() < 1) continue;
                if (t.length() > 0) t += ",";
                t += tt;
                // Parts are counted by non-blank number: the first part forms line one, and then
                // every three parts form a line, keeping a trailing comma when more parts follow.
                // For "a,b,c,d,e" the lines are "a,", "b,c,d," and "e".
                if (i++ % 3 == 0) {
                    if (st.hasMoreTokens()) t += ",";
                    JLabel jl = new JLabel( t);
                    jl.setFont( getFont());
                    add( jl);
                    t = "";
                }
            }
            if (t.length()>0) {
                JLabel jl = new JLabel( t);
                jl.setFont( getFont());
                add( jl);
            }
        } catch (Exception e) {}
        doLayout(); 
    }

    public void setAddress( String[] addr) {
        removeAll();
        // The stored string is reset before the null check, so a null array leaves it empty, with
        // no lines and no relayout.
        address = "";
        String t = "";
        if (addr == null) return;
        for( int i = 0; i < addr.length; i++) {
            if (addr[i] == null || addr[i].trim().length() == 0) continue;
            if (address.length() > 0) address += ",";
            address += addr[i];
            if (t.length() > 0) t += ",";
            t += addr[i];
            // Grouping follows the array index, not the non-blank count, and adds no trailing
            // commas. Six filled entries give "a", "b,c,d" and "e,f", while a blank entry at index
            // 3 merges the middle and last groups into one line.
            if (i % 3 == 0) {
                JLabel jl = new JLabel( t);
                jl.setFont( getFont());
                add( jl);
                t = "";
            }
        }
        if (t.length() > 0) {
            JLabel jl = new JLabel( t);
            jl.setFont( getFont());
            add( jl);
        }
        doLayout(); 
    }

    /**
     * @return  single address String, comma separated lines.
     */
    public String getAddress() { return address; }

    /**
     * @return  postcode if present.
     */
    public String getPostcode() {
	// Parsing and validation are left to Address; an invalid or absent postcode yields null.
	Address addr = new Address( address);
	if (addr.hasValidPostcode())
	    return addr.getPostcode();
	return null;
    }

    /**
     * @param lineNo  index of the displayed line to retrieve.
     * @return contents of line, without a trailing comma.
     */
    public String getLine( int lineNo) {
        // Strips one trailing comma, as added by the String setter. An index out of range, a child
        // that is not a label, or empty label text all end in the caught exception and return "".
        try {
            String t = ((JLabel) getComponent( lineNo)).getText();
            if (t.lastIndexOf( ",") != (t.length() - 1))
                return t;
            else
                return t.substring( 0, t.length() - 1);
        } catch (Exception e) {}
        return "";
    }

    public void doLayout() {
        Insets ins = getInsets();
        int y = ins.top;;
        // Stacks children at the left inset in their preferred sizes with 3-pixel gaps.
        for( int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent( i);
            Dimension d = c.getPreferredSize();
            c.setBounds( ins.left, y, d.width, d.height);
            y += d.height + 3;
        }
    }

    public Dimension getPreferredSize() {
        Dimension d = new Dimension( 0, 0);
        for( int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent( i);
            Dimension s = c.getPreferredSize();
            d.height += s.height + 3;
            if (s.width > d.width) d.width = s.width;
        }
        // The content height is at least 32 before insets: one 16-pixel line gives 19, raised to
        // 32, while two lines give 38.
        if (d.height < 32) d.height = 32;
        Insets ins = getInsets();
        d.width += ins.left + ins.right;
        d.height += ins.top + ins.bottom;
        return d;
    }

}
