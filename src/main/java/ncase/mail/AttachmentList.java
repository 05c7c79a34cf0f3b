package ncase.mail;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** A list of something derived from JComponent
 */
public class AttachmentList extends JPanel {
    /** constructor, constrained layout
     */
    public AttachmentList() {
        super();
        setBackground(Color.white);
        // The null layout means doLayout below places every child, so only JComponents may be
        // added.
        setLayout(null);
    }

    /** number of components
     */
    public int getAttachmentCount() {
        return getComponentCount();
    }

    /** get size of components
     */
    public Dimension getPreferredSize() {
        Dimension p=new Dimension(0,0);
        JComponent c;
        Dimension q;
        int count=getAttachmentCount();
        for(int i=0;i<count;i++){
            c=(JComponent)getComponent(i);
            q=c.getPreferredSize();
            if(q.width>p.width){
                p.width=q.width;
            }
            // Heights add up because children are stacked vertically; the width is the widest
            // child.
            p.height+=q.height;
        }
        return p;
    }
    /** overridden just to put things in place
     */
    public void doLayout() {
        int y=0;
        JComponent c;
        Dimension q;
        Dimension p;
        int count=getAttachmentCount();
        p=this.getSize();

        for(int i=0;i<count;i++) {
            c=(JComponent) getComponent(i);
            q=c.getPreferredSize();

            // last item gets any free space
            if (i==(count-1)) {
                // Only the last child grows to fill space left over; it never shrinks below its
                // preferred height.
                if (p.height-y>q.height) {
                    q.height=p.height-y;
                }
            }

            // Every child gets the full panel width whatever its preferred width.
            c.setBounds(0,y,p.width,q.height);
            y+=q.height;
        }

    }

    /** implementation
     */
    public Dimension getMinimumSize() {
        // Matching the preferred size keeps a scroll pane from squeezing the sections below their
        // stacked height.
        return getPreferredSize();
    }

}
