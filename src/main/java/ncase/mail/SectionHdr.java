package ncase.mail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

import ncase.util.Hdr;
import ncase.util.NCaseUI;

/** A class to represent one section within a header
 */
public class SectionHdr extends JPanel {
    /** The hdr
     */
    protected Hdr hdr;
    /** title font
     */
    protected Font titleFont;
    /** label font
     */
    protected Font labelFont;

    /** hide the patient id on this section
     */
    protected boolean noPatientID;

    /** Set the hdr
     * Pre: hdr is correct
     * Post: fully constructed
     * @param hdr hdr
     */
    public SectionHdr(Hdr hdr) {
        super();

        setLayout(null);

        // Both fonts read the same key, so a configured font overrides both defaults.
        titleFont=NCaseUI.getFont("Mail.Header.Label.Font",Font.decode("ariel-plain-16"));
        labelFont=NCaseUI.getFont("Mail.Header.Label.Font",Font.decode("ariel-bold-14"));

        setBackground(NCaseUI.getColor("Mail.Header.Colour",new Color(0xAAAAFF)));

        // This calls the subclass override before the subclass's field initializers run, so those
        // fields must not have initializers.
        setHdr(hdr);
    }

    /** Set the hdr
     * Pre: none
     * Post: subclasses must override
     * @param hdr hdr
     */
    public void setHdr(Hdr hdr) {
        this.hdr=hdr;
        // Removing all children first lets subclasses rebuild their fields on every setHdr without
        // duplicates.
        this.removeAll();
    }

    /** update
     */
    public void updateHdr() {
    }

    /** hide the patient id on this section
     */
    public void hidePatientID(boolean hide) {
        this.noPatientID=hide;
    }

    /** allow interrogation for patient ID
     */
    public boolean getPatientIDHidden() {
        return noPatientID;
    }

    /**
     * paint
     */
    public void paint(Graphics g) {
        Dimension p = this.getSize();
        g.setColor(getBackground());
        // The background is filled by hand before super.paint, and the border is drawn after so
        // the children do not cover it.
        g.fillRect(0,0,p.width,p.height);

        super.paint(g);

        g.setColor(Color.black);
        g.drawLine(1,1,p.width-2,1);
        g.drawLine(p.width-2,1,p.width-2,p.height-2);
        g.drawLine(p.width-2,p.height-2,1,p.height-2);
        g.drawLine(1,p.height-2,1,1);
    }

    /**
     * preferred sizing, not everything has one
     */
    public Dimension getPreferredSize() {
        return new Dimension(512,256);
    }
}
