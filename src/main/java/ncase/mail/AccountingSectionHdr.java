package ncase.mail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JTextField;

import ncase.util.Hdr;
import ncase.util.HdrKeys;

/** Header panel section, accounting: the agency that is charged and the voyage, shown
 * under the ship reporting business model
 */
public class AccountingSectionHdr extends SectionHdr {
    /** agency
     */
    private JTextField agency;

    /** voyage
     */
    private JTextField voyage;

    /** constructor
     */
    public AccountingSectionHdr(Hdr hdr) {
        super(hdr);
    }

    /** set
     */
    public void setHdr(Hdr hdr) {
        super.setHdr(hdr);
        // With no hdr the fields are never built; updateHdr and doLayout check for that.
        if (hdr==null) return;

        agency=new JTextField(hdr.getString(HdrKeys.PATIENT_WORK_AGENCY));
        add(agency);

        voyage=new JTextField(hdr.getString(HdrKeys.VOYAGE_ID));
        add(voyage);
    }

    /** write the fields back to the hdr
     */
    public void updateHdr() {
        // Nothing to write back until setHdr has built the fields from a hdr.
        if ((hdr==null)||(agency==null)) return;
        hdr.put(HdrKeys.PATIENT_WORK_AGENCY,agency.getText());
        hdr.put(HdrKeys.VOYAGE_ID,voyage.getText());
    }

    /**
     * doLayout
     */
    public void doLayout() {
        if (agency==null) return;
        Dimension p = this.getSize();
        // Agency starts at x 114 and leaves 18 spare on the right, so at the preferred 320 wide it
        // is 188 wide. Voyage keeps a fixed 128.
        agency.setBounds(114,20,p.width-132,24);
        voyage.setBounds(114,58,128,24);
    }

    /**
     * paint
     */
    public void paint(Graphics g) {
        super.paint(g);
        g.setColor(Color.black);
        g.setFont(labelFont);
        // The label baselines at 38 and 74 sit inside the 24-high fields placed at 20 and 58.
        g.drawString("Agency:",52,38);
        g.drawString("Voyage ID:",33,74);
    }

    /**
     * preferred sizing
     */
    public Dimension getPreferredSize() {
        return new Dimension(320,100);
    }
}
