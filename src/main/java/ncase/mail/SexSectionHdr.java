/*
 * Edits the patient's sex and four fields that apply only to females, and shows those four only
 * while Female is selected. setHdr, which the SectionHdr constructor runs, picks the starting
 * choice from the Hdr, and valueChanged shows or hides the four controls when the menu selection
 * changes. updateHdr writes all five values back whether or not they are visible, with the check
 * boxes stored as "true" or "false".
 */
package ncase.mail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.swing.MenuTextField;
import ncase.util.DicomDict;
import ncase.util.Hdr;

/** Header panel section, sex related
 */
public class SexSectionHdr extends SectionHdr implements ListSelectionListener {
    /** The sex
     */
    private MenuTextField sex;

    /** cba
     */
    private JCheckBox cba;

    /** lmp
     */
    private JTextField lmp;

    /** initials
     */
    private JTextField initials;

    /** waive pregnancy rule
     */
    private JCheckBox waive;

    /** constructor
     */
    public SexSectionHdr(Hdr hdr) {
        super(hdr);
    }

    /** set
     */
    public void setHdr(Hdr hdr) {
        super.setHdr(hdr);
        if (hdr==null) return;

        String[] options={"Male","Female","Other"};
        String s=hdr.getString(DicomDict.getAllAliases("[0x0010][0x0040]"));
        // Index 2 (Other) is used unless the value starts with m or f in either case; for example
        // "F" lowercases to "f" and selects 1, Female.
        int sf=2;

        if (s!=null) {
            if (s.toLowerCase().startsWith("m")) {
                sf=0;
            } else {
                if (s.toLowerCase().startsWith("f")) {
                    sf=1;
                }
            }
        }

        sex=new MenuTextField(options,sf);
        sex.addSelectionListener(this);
        add(sex);

        cba=new JCheckBox("Child bearing age");
        cba.setBackground(this.getBackground());
        cba.setVisible(sf==1);
        cba.setSelected(hdr.getBoolean("child bearing age"));
        add(cba);

        lmp=new JTextField(hdr.getString("last menstrual period"));
        lmp.setVisible(sf==1);
        add(lmp);

        waive=new JCheckBox("Waive rule");
        waive.setBackground(this.getBackground());
        waive.setVisible(sf==1);
        waive.setSelected(hdr.getBoolean("waive pregnancy rule"));
        add(waive);

        initials=new JTextField(hdr.getString("physician initials"));
        initials.setVisible(sf==1);
        add(initials);

    }

    /** update
     */
    public void updateHdr() {
        if ((hdr==null)||(sex==null)) return;

        hdr.put("sex",sex.getText());
        hdr.put("child bearing age",""+cba.isSelected());
        hdr.put("waive pregnancy rule",""+waive.isSelected());
        hdr.put("last menstrual period",lmp.getText());
        hdr.put("physician initials",initials.getText());
    }

    /**
     * doLayout
     */
    public void doLayout() {
        if (sex==null) return;

        sex.setBounds(114,20,128,24);
        cba.setBounds(248,20,128,24);
        lmp.setBounds(114,58,128,24);
        waive.setBounds(248,58,90,24);
        initials.setBounds(114,94,32,24);
    }

    /**
     * paint
     */
    public void paint(Graphics g) {
        super.paint(g);
        g.setColor(Color.black);
        g.setFont(labelFont);

        // Without a Hdr no controls exist, so only the background and border from super.paint are
        // drawn.
        if (sex==null) return;

        g.drawString("Patient's Sex:",15,38);
        // Only the text fields get labels here, because the check boxes carry their own text.
        if (lmp.isVisible()) g.drawString("LMP:",74,74);
        if (initials.isVisible()) g.drawString("Initials:",58,110);
    }

    /**
     * preferred sizing
     */
    public Dimension getPreferredSize() {
        return new Dimension(320,140);
    }

    /** the selection source listener
     */
    public void valueChanged(ListSelectionEvent e) {
        // Index 1 is Female's position in options, so the four controls appear only when the
        // event's first index is 1.
        boolean isf=(e.getFirstIndex()==1);
        cba.setVisible(isf);
        lmp.setVisible(isf);
        waive.setVisible(isf);
        initials.setVisible(isf);

        // Repaint so that the LMP and Initials labels drawn in paint follow the new visibility.
        repaint();
    }
}
