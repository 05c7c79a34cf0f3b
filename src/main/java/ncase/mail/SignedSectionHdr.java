/*
 * Edits one Hdr value, the referring physician, in a single text field, reading it in setHdr and
 * writing it back in updateHdr.
 */
package ncase.mail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JTextField;

import ncase.util.Hdr;

/** Header panel section, signing physician
 */
public class SignedSectionHdr extends SectionHdr {
    /** name
     */
    private JTextField name;

    /** constructor
     */
    public SignedSectionHdr(Hdr hdr) {
        super(hdr);
        // Set after super(hdr) so it replaces the colour that SectionHdr chose.
        setBackground(new Color(0x66AAFF));
    }

    /** set
     */
    public void setHdr(Hdr hdr) {
        super.setHdr(hdr);
        if (hdr==null) return;

        name=new JTextField(hdr.getString("referring physician"));
        add(name);
    }

    /** write the field back to the hdr
     */
    public void updateHdr() {
        if ((hdr==null)||(name==null)) return;
        hdr.put("referring physician",name.getText());
    }

    /**
     * doLayout
     */
    public void doLayout() {
        if (name==null) return;
        Dimension p = this.getSize();
        // The field runs from x 114 to 18 pixels short of the right edge, so at the preferred
        // width of 180 it is 48 wide.
        name.setBounds(114,20,p.width-132,24);
    }

    /**
     * paint
     */
    public void paint(Graphics g) {
        super.paint(g);
        Dimension p = this.getSize();
        g.setColor(Color.black);
        g.setFont(labelFont);
        g.drawString("Signed by:",35,38);
    }

    /**
     * preferred sizing
     */
    public Dimension getPreferredSize() {
        return new Dimension(180,64);
    }

}
