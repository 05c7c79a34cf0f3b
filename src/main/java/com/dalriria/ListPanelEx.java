/*
 * Stacks a drop-down selector, a scrolling ProcScrollPaneEx list and a search row inside the
 * titled, bordered frame of TitledPanelEx, placing each child by absolute bounds. The parent's
 * doLayout runs first and sizes the 30-pixel title label. This class's doLayout then fills the
 * band between that title and the 30-pixel bottom border.
 */
package com.dalriria;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import ncase.util.NCaseUI;

public class ListPanelEx extends TitledPanelEx {
    protected DefaultComboBoxModel dcm = null;
    protected JComboBox selectBox = null;
    protected ProcScrollPaneEx pspe = null;
    protected SearchArea searchArea = null;


    public ListPanelEx(String title) {
        super(title);

        dcm = new DefaultComboBoxModel();
        selectBox = new JComboBox(dcm);
        selectBox.setForeground(Color.DARK_GRAY);
        selectBox.setFont(new Font("Arial", Font.BOLD, 16));
        selectBox.setBorder(null);
        add(selectBox);

        pspe = new ProcScrollPaneEx();
        add(pspe);

        searchArea = new SearchArea(this);
        add(searchArea);

    }

    /**
     * The panel is cut into fixed bands from the top: title 0–30, selector 30–60, list from 60 to
     * height-55, and search row from height-55 to height-30. For a 400-pixel-tall panel the list
     * is 285 pixels tall and the search row spans 345 to 370. The 2-pixel inset on each side keeps
     * the children off the drawn side borders.
     */
    public void doLayout() {
        super.doLayout();

        Dimension dim = this.getSize();
        selectBox.setBounds(2, 30, dim.width - 4, 30);
        pspe.setBounds(2, 60, dim.width - 4, dim.height - 115);
        searchArea.setBounds(2, dim.height - 55, dim.width - 4, 25);
    }

    // Search Area
    protected static class SearchArea extends JComponent {
        protected JLabel search;
        protected JTextField field;
		private final ListPanelEx owner;

        protected SearchArea(ListPanelEx owner) {
        	this.owner = owner;
            setLayout(null);

            field = new JTextField();
            field.setForeground(Color.darkGray);
            field.setSelectionColor(Color.darkGray);
            field.setFont(new Font("Arial", Font.PLAIN, 16));
            field.setBorder(null);
            add(field);

            search = new JLabel(NCaseUI.getTranslation("Search"));
            search.setHorizontalAlignment(SwingConstants.CENTER);
            search.setVerticalAlignment(SwingConstants.CENTER);
            search.setForeground(Color.white);
            search.setFont(new Font("Arial", Font.BOLD, 12));
            search.setCursor(new Cursor(Cursor.HAND_CURSOR));
            add(search);
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            Dimension dim = this.getSize();

            g2.setColor(Color.darkGray);
            g2.drawRoundRect(0, 0, dim.width - 1, dim.height - 1, 5, 5);
            // The filled rounded tab uses the same bounds that doLayout gives the label, so the
            // label's white text sits on a dark background.
            g2.fillRoundRect(dim.width - 47, 2, 45, dim.height - 4, 5, 5);
        }

        public void doLayout() {
            super.doLayout();

            Dimension dim = this.getSize();
            // The field stops 3 pixels short of the 47-pixel label tab at the right edge.
            field.setBounds(2, 1, dim.width - 50, dim.height - 2);
            search.setBounds(dim.width - 47, 2, 45, dim.height - 4);
        }
    }
}
