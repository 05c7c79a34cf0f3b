/*
 * Edits the patient fields of a Hdr in a fixed-position panel and can mask the name and date of
 * birth. The SectionHdr constructor calls setHdr, which clears the panel and builds one text field
 * for each value read from the Hdr. updateHdr later copies the field text back under plain keys
 * such as "name" and "dob". The nationality field exists only when the business model is 1, and
 * layout and write-back check it for null.
 */
package ncase.mail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JTextField;

import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/** Header panel section, patient info
 */
public class PatientSectionHdr extends SectionHdr {
    /** name
     */
    private JTextField name;

    /** PID
     */
    private JTextField pid;

    /** DOB
     */
    private JTextField dob;

    /** nat
     */
    private JTextField nat;

    /** study time and date
     */
    private JTextField studyTime,studyDate;

    /** constructor
     */
    public PatientSectionHdr(Hdr hdr) {
        super(hdr);
    }

    /** set
     */
    public void setHdr(Hdr hdr) {
        super.setHdr(hdr);
        // With no Hdr no fields are built, which leaves name null; updateHdr and doLayout test
        // name to catch this case.
        if (hdr==null) return;

        name=new JTextField(hdr.getString(DicomDict.getAllAliases("[0x0010][0x0010]")));
        add(name);

        pid=new JTextField(hdr.getString(DicomDict.getAllAliases("[0x0010][0x0020]")));
        add(pid);

        studyDate=new JTextField(hdr.getString(DicomDict.getAllAliases("[0x0008][0x0020]")));
        add(studyDate);

        studyTime=new JTextField(hdr.getString(DicomDict.getAllAliases("[0x0008][0x0030]")));
        add(studyTime);

        dob=new JTextField(hdr.getString(DicomDict.getAllAliases("[0x0010][0x0030]")));
        add(dob);

        if (NCaseUI.getBusinessModel()==1) {
            nat=new JTextField(hdr.getString("nationality"));
            add(nat);
        }
    }

    /** write the fields back to the hdr
     */
    public void updateHdr() {
        if ((hdr==null)||(name==null)) return;
        // Masked fields are not editable and are not written back.
        if (name.isEditable()) hdr.put("name",name.getText());
        hdr.put("patient id",pid.getText());
        hdr.put("date",studyDate.getText());
        hdr.put("time",studyTime.getText());
        if (dob.isEditable()) hdr.put("dob",dob.getText());
        if (nat!=null) hdr.put("nationality",nat.getText());
    }

    /**
     * doLayout
     */
    public void doLayout() {
        if (name==null) return;

        Dimension p = this.getSize();
        // Wide fields run from x 114 to 18 pixels short of the right edge, so at the preferred
        // width of 432 they are 300 wide. Rows sit about 36 pixels apart, and the nationality row
        // at y 130 stays empty when that field is absent.
        name.setBounds(114,20,p.width-132,24);
        pid.setBounds(114,58,p.width-132,24);
        dob.setBounds(114,94,128,24);
        if (nat!=null) nat.setBounds(114,130,p.width-132,24);
        studyDate.setBounds(114,166,128,24);
        studyTime.setBounds(290,166,128,24);
    }

    /** hide the patient name and date of birth
     */
    public void hidePatientID(boolean hide) {
        super.hidePatientID(hide);
        if (hide) {
            // Masking sets the field text and makes it read-only, so updateHdr skips it while hidden.
            name.setText("xxxxxxxxx");
            name.setEditable(false);

            dob.setText("xxxxxxxxx");
            dob.setEditable(false);
        } else {
            // Unmasking reloads the name and date of birth from the Hdr, so text typed into them
            // before masking is not restored.
            name.setText(hdr.getString(DicomDict.getAllAliases("[0x0010][0x0010]")));
            name.setEditable(true);

            dob.setText(hdr.getString(DicomDict.getAllAliases("[0x0010][0x0030]")));
            dob.setEditable(true);
        }
    }

    /**
     * paint
     */
    public void paint(Graphics g) {
        super.paint(g);
        Dimension p = this.getSize();
        g.setColor(Color.black);
        g.setFont(labelFont);
        // Labels are drawn after super.paint so they land on top of the background fill. Each
        // baseline is 18 pixels below the top of its field, for example 38 for the name field at y
        // 20.
        g.drawString("Patient Name:",12,38);
        g.drawString("Patient ID:",36,74);
        g.drawString("Date of Birth:",16,110);
        g.drawString("( eg 10 jan 2002 )",248,110);
        if (NCaseUI.getBusinessModel()==1) 
        g.drawString("Nationality:",31,146);
        g.drawString("Study Date:",29,182);
        g.drawString("Time:",248,182);
    }

    /**
     * preferred sizing
     */
    public Dimension getPreferredSize() {
        return new Dimension(432,216);
    }
}
