/*
 * Demo window that acquires one image through JTwain and shows it at full size in a scrollable
 * panel. The constructor builds the layout, adds the toolbar through addButtons, then centres and
 * shows the frame. Pressing Acquire runs acquireImage, which passes the image to displayImage.
 * displayImage stores it in mBufferedImage and queues reset on the event thread, and reset hands
 * it to the nested panel for painting.
 */
package com.jaltetia.client.scanner;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import net.norlario.jtwain.JTwain;
import net.norlario.jtwain.JTwainException;

public class JTwacker extends JFrame {
    protected JPEGPanel mJpegPanel = new JPEGPanel(this);
    protected Image mBufferedImage;
    protected JComboBox mSourcesCombo;
    protected JToolBar mToolBar;

    public JTwacker() {
        super("JTWacker Demo");
        // Display a scrollable canvas on which to view the graphics
        Container c = getContentPane();
        // Both scrollbars are always shown, so the view keeps the same layout whether or not the
        // image fits the 800x600 frame.
        JScrollPane sp = new JScrollPane(mJpegPanel,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                                         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        c.add(sp, BorderLayout.CENTER);

        // Ensure shutdown
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                // Closing the frame ends the whole JVM, not only this window.
                System.exit(0);
            }
        });

        // Add the buttons
        mToolBar = new JToolBar("Twain") ;
        mToolBar.setFloatable(false);
        addButtons();
        c.add(mToolBar, BorderLayout.NORTH);

        // Show me
        setSize(800, 600);
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle fs = this.getBounds();
        // Centres the frame: with a 1920x1080 screen and the 800x600 size set above, the location
        // is (560, 240). setSize must come first so that getBounds reports that size.
        setLocation((ss.width - fs.width) / 2, (ss.height - fs.height) / 2);
        setVisible(true);
    }

    protected void addButtons() {
        // Add a button to acquire an image
        JButton button = new JButton("Acquire");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    JTwacker.this.acquireImage();
                }catch(JTwainException e) {
                    // A failed acquisition is only printed, and the panel keeps showing whatever
                    // it showed before.
                    e.printStackTrace();
                }
            }
        });
        mToolBar.add(button);
        mToolBar.addSeparator();

        // Add a combo box to allow source selection
        mSourcesCombo = new JComboBox();
        mSourcesCombo.addItem("<NONE AVAILABLE>");
        mToolBar.add(mSourcesCombo);

    }


    protected void acquireImage() throws JTwainException {

        // Any JTwainException from JTwain._acquire propagates to the button handler.
        Image bi = JTwain._acquire();
        displayImage(bi);
    }

    protected void displayImage(Image bi) {
        mBufferedImage = bi;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // reset runs later on the event dispatch thread, so the panel is updated from Swing's
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JTwacker.this.reset();
            }
        });
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    protected void reset() {
        if (mBufferedImage != null)
            mJpegPanel.setBufferedImage(mBufferedImage);
    }

    /**
     * Panel that draws the image at its top-left corner and sizes itself to that image.
     */
    static class JPEGPanel extends JPanel {
        protected Image mJPEGPanelBufferedImage;
        private final JTwacker owner;

        public JPEGPanel(JTwacker owner) {
            this.owner = owner;
        }

        public void setBufferedImage(Image bi) {
            if(bi==null)
                return;
            mJPEGPanelBufferedImage = bi;
            // Setting the preferred size to the image size and then revalidating makes the
            // enclosing scroll pane resize its view, so the whole image can be scrolled to.
            setPreferredSize(new Dimension(mJPEGPanelBufferedImage.getWidth(this),
                mJPEGPanelBufferedImage.getHeight(this)));
            revalidate();
            repaint();
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Dimension d = getSize();
            g.setColor(getBackground());
            // Clears the whole visible area before drawing, so any area larger than the image
            // shows only the background colour.
            g.fillRect(0, 0, d.width, d.height);
            if (mJPEGPanelBufferedImage != null)
                g.drawImage(mJPEGPanelBufferedImage, 0, 0, this);
        }
    }

    public static void main(String[] arg) {
        // The constructor already shows the frame, so nothing else is needed here.
        JTwacker twacker = new JTwacker();
    }
}
