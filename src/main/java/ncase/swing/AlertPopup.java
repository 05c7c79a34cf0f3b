/*
 * Paints a small raised box with a red progress bar along the top and a centred message below it.
 * The creator places the component and updates it through setValue, which repaints at once on the
 * event thread and otherwise queues a repaint. getSrc returns the component passed in at
 * construction.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

/**
 * Popup label message with progress indicator.
 */
public class AlertPopup extends JComponent {

    private String message;
    private Component src;
    private int percent;

    public AlertPopup( Component c, String message) {
        this( c, message, 0);
    }

    public AlertPopup( Component c, String message, int percent) {
        src = c;
        this.message = message;
        this.percent = percent;
        setBorder( BorderFactory.createBevelBorder( BevelBorder.RAISED));
    }

    public Component getSrc() { return src; }

    public void setValue( String message) {
        this.message = message;
        // On the event thread a queued repaint would wait until the current handler returns, so
        // paintImmediately draws now.
        if (SwingUtilities.isEventDispatchThread())
            paintImmediately( 0, 0, getWidth(), getHeight());
        else
            repaint();
    }

    public void setValue( String message, int percent) {
        this.message = message;
        this.percent = percent;
        if (SwingUtilities.isEventDispatchThread())
            paintImmediately( 0, 0, getWidth(), getHeight());
        else
            repaint();
    }

    public void paint( Graphics g) {
        Dimension d = getSize();
        g.setColor( Color.lightGray);
        g.fillRect( 0, 0, d.width, d.height);
        getBorder().paintBorder( this, g, 0, 0, d.width, d.height);

        g.setColor( Color.black);
        g.drawRect( 4, 4, d.width - 8, 10);
        g.setColor( Color.red);
        // Percent maps onto the inner bar width: for 256 wide and 50 percent, limit = 5 +
        // 238*50/100 = 124. Overlapping 8-pixel squares every 2 pixels form a solid bar, and 0
        // percent draws none.
        int limit = 5 + ((d.width - 18) * percent) / 100;
        for( int x = 5; x < limit; x += 2) 
            g.fillRect( x, 5, 8, 8);

        g.setColor( Color.black);
        FontMetrics fm = getFontMetrics( g.getFont());
        int messageWidth = fm.stringWidth( message);
        // The message is centred horizontally, with its baseline 4 pixels above the bottom edge.
        g.drawString( message, (d.width - messageWidth) / 2, d.height - 4);
    }

    public Dimension getPreferredSize() {
        return new Dimension( 256, 32);
    }
}
