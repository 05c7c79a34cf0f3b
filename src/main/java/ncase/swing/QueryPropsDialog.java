/*
 * Shows a modal dialog with no owner frame, fixed at 340 by 512 pixels and centred on the screen,
 * holding a white panel that keeps the given properties header.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JPanel;

import ncase.util.Hdr;

public class QueryPropsDialog extends JDialog {
    private int PWIDTH = 340;	// size of panel
    private int PHEIGHT = 512;

    public QueryPropsDialog(Hdr props) {
        // The cast to Frame picks the frame-owner constructor; true makes the dialog modal.
        super((Frame)null, "Data Source Properties", true);
        getContentPane().add(new PropsPane(this, props));
        setResizable(false);
        // Closing the window disposes it rather than only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        // Centres the dialog: on a 1920 by 1080 screen this gives x=(1920-340)/2=790 and
        // y=(1080-512)/2=284.
        setBounds( (d.width-PWIDTH)/2, (d.height-PHEIGHT)/2, PWIDTH, PHEIGHT );
    }

    private static class PropsPane extends JPanel {
        private Hdr props;
        private final QueryPropsDialog owner;
        public PropsPane(QueryPropsDialog w, Hdr props) {
            owner = w;
            this.props = props;
            setBackground(Color.white);
            setBounds(0,0,w.PWIDTH, w.PHEIGHT); // The dimension of the panel.
        }

/**
 * Returns the preferred size of the panel.
 */
        public Dimension getPreferredSize() {
            // Reads the size from the dialog's fields, so panel and dialog report the same
            // dimensions.
            return new Dimension(owner.PWIDTH, owner.PHEIGHT);
        }
    }
}
