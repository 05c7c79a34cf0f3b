/*
 * A panel with a fixed 30-pixel title bar and a 40-pixel bottom bar, both drawn as blue-to-white
 * rounded gradients and joined by two-pixel gradient side borders around a white body. Subclasses
 * keep its null layout and call super.doLayout to place the title label, then position their own
 * children within the body.
 */
package com.dalriria;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Abilita la titolazione per i singoli pannelli sotto forma di label
 */
public class TitledPanelEx extends JPanel {
    protected JLabel titleLab = null;

    public TitledPanelEx(String title) {
        super();
        setLayout(null);

        titleLab = new JLabel(title);
        titleLab.setHorizontalAlignment(SwingConstants.CENTER);
        titleLab.setVerticalAlignment(SwingConstants.CENTER);
        titleLab.setForeground(Color.darkGray);
        titleLab.setFont(new Font("Arial", Font.BOLD, 12));
        add(titleLab);
    }

    /**
     * Greys the title label in step with the panel itself.
     */
    public void setEnabled(boolean value){
        super.setEnabled(value);

        titleLab.setEnabled(value);
    }

    /**
     * The white body covers y 30 to height-30. The bottom bar, painted later, overlaps the body's
     * last 10 pixels.
     */
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        Dimension dim = this.getSize();
        g2.setColor(Color.white);
        g2.fillRect(0, 30, dim.width, dim.height - 60);
        
        //disegna bordi laterali
        Color leftBorder  = new Color(150, 200, 255);
        Color rightBorder = new Color(255, 255, 255);
        g2.setPaint(new GradientPaint(0, 15, rightBorder, 0, dim.height - 15, leftBorder));
        g2.drawLine(         0, 15, 0             , dim.height - 30);
        g2.drawLine(         1, 15, 1             , dim.height - 30);
        g2.drawLine(dim.width-2, 15, dim.width - 2, dim.height - 30);
        g2.drawLine(dim.width-1, 15, dim.width - 1, dim.height - 30);

        //disegna bordo alto
        g2.setPaint(new GradientPaint(0, 0, leftBorder, 0, 30, rightBorder));
        // The square strip fills the lower half of the rounded header so that only its top corners
        // appear rounded.
        g2.fillRect(0, 15, dim.width, 15);
        g2.setPaint(new GradientPaint(0, 0, leftBorder, 0, 30, rightBorder));
        g2.fillRoundRect(0, 0, dim.width, 30, 10, 10);

        //disegna bordo Basso
        g2.setPaint(new GradientPaint(0, dim.height - 40, rightBorder, 0, dim.height, leftBorder));
        // This strip likewise squares off the top corners of the rounded bottom bar.
        g2.fillRect( 0, dim.height - 40, dim.width, 15);
        g2.setPaint(new GradientPaint(0, dim.height - 40, rightBorder, 0, dim.height, leftBorder));
        g2.fillRoundRect(0, dim.height - 40, dim.width, 40, 10, 10);
    }

    public void doLayout() {
        if (titleLab != null) {
            Dimension dim = this.getSize();
            titleLab.setBounds(0, 0, dim.width, 30);
        }
    }

    public void setTitle(String title) {
        titleLab.setText(title);
    }

    /**
     * A small rounded button face with a centred label, sized once from the given Dimension. Its
     * gloss fades from translucent white at the top to fully transparent at the bottom.
     */
    protected static class LabelButton extends JComponent {
        private Dimension dim = null;
        private JLabel title = null;
		private final TitledPanelEx owner;

        protected LabelButton(TitledPanelEx owner, String title, Dimension dim) {
        	this.owner = owner;

            this.dim = dim;
            setSize(dim);
            setCursor(new Cursor(Cursor.HAND_CURSOR));

            this.title = new JLabel();
            this.title.setFont(new Font("Arial", Font.BOLD, 12));
            this.title.setForeground(Color.darkGray);
            this.title.setHorizontalAlignment(SwingConstants.CENTER);
            this.title.setVerticalAlignment(SwingConstants.CENTER);
            this.title.setSize(dim);
            this.title.setText(title);
            add(this.title);
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 100), 0, dim.height, new Color(0, 0, 0, 0)));
            g2.fillRoundRect(0, 0, dim.width - 1, dim.height - 1, 10, 10);

            g2.setColor(Color.darkGray);
            g2.drawRoundRect(0, 0, dim.width - 1, dim.height - 1, 10, 10);
        }

        /**
         * Changes only the inner label's enabled state; the component's own enabled flag is left
         * as it is.
         */
        public void setEnabled(boolean enabled) {
            this.title.setEnabled(enabled);
        }
    }
}
