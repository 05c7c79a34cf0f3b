/*
 * Shows a Hdr as a scrolling stack of section panels held in an AttachmentList, and carries edits
 * and patient-ID masking between those panels and the Hdr. Each call to setHdr builds a fresh list
 * of sections, so updateContent rebuilds the display from whatever the Hdr holds now; call
 * updateHdr first if edits typed into the panels must be kept. hidePatientID, updateHdr and
 * getContent each walk the current sections by type.
 */
package ncase.mail;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JScrollPane;

import ncase.util.Hdr;
import ncase.util.NCaseUI;

/** Header panel
 */
public class HeaderContent extends JScrollPane {
    /** hdr
     */
    private Hdr hdr;

    /** sections
     */
    private AttachmentList sections;

    /** make a panel and set the hdr
     */
    public HeaderContent(Hdr hdr) {
        super();
        setHdr(hdr);
    }

    /** set
     */
    public void setHdr(Hdr hdr) {
        this.hdr=hdr;

        // New section objects start unmasked, because SectionHdr's flag defaults to false, so a
        // rebuild drops any earlier hidePatientID setting.
        sections=new AttachmentList();
        sections.add(new PatientSectionHdr(hdr));
        sections.add(new SexSectionHdr(hdr));
        if (NCaseUI.getBusinessModel()==1) {
            sections.add(new AccountingSectionHdr(hdr));
        }
        sections.add(new SignedSectionHdr(hdr));

        getViewport().setView(sections);
    }

    /** update
     */
    public void updateContent() {
        setHdr(hdr);
    }

    /** hide the patient id
     */
    public void hidePatientID(boolean hide) {
        Component c;
        for(int i=0;i<sections.getAttachmentCount();i++) {
            c=sections.getComponent(i);
            if (c instanceof PatientSectionHdr) {
                ((PatientSectionHdr) c).hidePatientID(hide);
            }
        }
    }

    /** update the hdr from our own display
     */
    public void updateHdr() {
        Component c;
        for(int i=0;i<sections.getAttachmentCount();i++) {
            c=sections.getComponent(i);
            if (c instanceof SectionHdr) {
                ((SectionHdr) c).updateHdr();
            }
        }
    }

    /** get title
     */
    public String getTitle() {
        String s=hdr.getString("name");

        // Falls back to the bracketed key when the name value is null or only whitespace; if that
        // lookup is also null, the title uses a masked placeholder.
        if ((s==null)||(s.trim().length()<1))
            s=hdr.getString("[0x0010][0x0010]");

        if (s!=null) {
            return "Request: "+s;
        } else {
            return "Reading Request: xxxxxxxxxx";
        }
    }

    /** return a string representation
     */
    public String getContent() {
        String s="";

        Enumeration ek=hdr.keys();
        Enumeration ev=hdr.elements();

        // Masking defaults to on, so when no patient section exists the four identifying keys
        // below are left out.
        boolean hide=true;

        PatientSectionHdr psd=getPatientSection();
        if (psd!=null)
        hide=psd.getPatientIDHidden();

        String k;
        String v;
        try {
            for(;;) {
                k=(String) ek.nextElement();
                v=(String) ev.nextElement();

                if (hide) {
                    if (k.equals("name")) continue;
                    if (k.equals("[0x0010][0x0030]")) continue;
                    if (k.equals("[0x0010][0x0010]")) continue;
                    if (k.equals("dob")) continue;
                }

                // Each pair becomes one key=value line, with keys and values taken by walking both
                // enumerations in step.
                s=s+k+"="+v+"\n";
            }
        } catch (Exception ex) {
            // the end of the enumeration ends the loop
        }

        return s;
    }

    /** get the patient section
     */
    private PatientSectionHdr getPatientSection() {
        Component c;
        for(int i=0;i<sections.getAttachmentCount();i++) {
            c=sections.getComponent(i);
            if (c instanceof PatientSectionHdr) return (PatientSectionHdr) c;
        }
        return null;
    }
}
