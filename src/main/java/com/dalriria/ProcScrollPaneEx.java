/*
 * Draws a two-level list from a map of header keys to Vectors of items. Headers expand and
 * collapse on click, items can be selected, and the list scrolls by wheel, keys or a scroll bar
 * that appears on hover. loadList installs the map and resets state. paintModel walks the map to
 * draw rows through a shared ProcScrollRenderer and measures the total height, and mouseClicked
 * repeats the same walk to turn a click's y coordinate into a row, so both rely on the map's key
 * iteration order staying unchanged between paint and click. The handlers keep the scroll bar's
 * value equal to -topY.
 */
package com.dalriria;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class ProcScrollPaneEx extends JPanel implements AdjustmentListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    /**
     * True while a mouse button is held on the scroll bar, so leaving the bar mid-drag does not
     * hide it.
     */
    private boolean pressed = false;
    /**
     * Vertical offset of the list's top edge relative to the viewport: 0 at the top, negative once
     * scrolled, and clamped to no less than viewport height minus listHeight.
     */
    private int topY = 0;
    /**
     * Total pixel height of the drawn rows; it stays -1 until the first paint after loadList
     * measures it.
     */
    private int listHeight = -1;
    private ProcScrollRenderer psr = null;
    /**
     * Header key mapped to the Vector of its items, as passed to loadList.
     */
    private HashMap examMap = null;
    /**
     * Per-header state: "F" collapsed, "T" expanded, "N" hidden because no item matches the
     * search.
     */
    private HashMap expMap = null;
    private Object selectedObj = null;
    private JScrollBar scrollBar = null;
    /**
     * Case-insensitive substring filter; null shows every item.
     */
    private String searchStr = null;
    private Vector listeners = null;

    public ProcScrollPaneEx() {
        setLayout(null);

        psr = new ProcScrollRenderer();

        setCursor(new Cursor(Cursor.HAND_CURSOR));
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);

        addKeyListener(this);

        // Scroll Bar
        scrollBar = new JScrollBar();
        scrollBar.setVisible(false);
        scrollBar.addMouseListener(this);
        scrollBar.addMouseMotionListener(this);
        scrollBar.addAdjustmentListener(this);
        add(scrollBar);
    }

    /**
     * Does nothing when there is no selection; otherwise notifies the listeners in the order they
     * were added.
     */
    private void fireItemSelectEvent() {
        if (selectedObj == null) {
            return;
        }

        if (listeners != null) {
            for (int i = 0; i < listeners.size(); ++i) {
                ProcScrollListener listener = (ProcScrollListener) listeners.get(i);
                listener.itemSelected(selectedObj);
            }
        }
    }

    /**
     * Asks the shared renderer to configure itself for item, then paints it into a clipped
     * graphics translated to absY, so one component stamps every row. Returns false only when the
     * renderer declines a null item, which lets callers add row height just for drawn rows.
     */
    private boolean paintDetail(Graphics2D g2, Object item, boolean title, boolean selected, int absY) {
        Component renderer = psr.renderingElement(this, item, title, selected);
        if (renderer != null) {
            renderer.validate();
            Dimension d1 = renderer.getSize();
            renderer.paint(g2.create(0, absY, d1.width, d1.height));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws headers and their expanded items from topY downward while summing their heights into
     * lh. Rows outside the viewport are still walked, so lh ends as the full list height.
     */
    private void paintModel(Graphics2D g2) {
        Dimension dim = this.getSize();

        if (examMap != null) {
            int lh = 0; //Riniziliazzazione totale (int listHeight)
            int disegnaY = topY; //posizione di disegno (int topY)

            Iterator allProcedure = examMap.keySet().iterator();
            while (allProcedure.hasNext()) {
                Object nomeModalita = allProcedure.next();


                boolean trovato = false;

                Object elementSearch = null;
                // With a filter set, a header with no matching item is marked "N" and skipped, and
                // it stays "N" until the next loadList.
                if (searchStr != null) {
                    Vector datiProcedura = (Vector) examMap.get(nomeModalita);

                    for (int i = 0; i < datiProcedura.size(); i++) {
                        elementSearch = datiProcedura.get(i);

                        if (elementSearch.toString().toLowerCase().indexOf(searchStr.toLowerCase()) > -1) {
                            trovato = true;
                        }
                        elementSearch = null;
                    }
                    if (trovato == false) {
                        expMap.put(nomeModalita,"N");
                    }
                }
                if (searchStr == null || trovato == true) {
                    paintDetail(g2, nomeModalita, true, false, disegnaY);
                    lh += ProcScrollRenderer.HIGH_TIT;
                    disegnaY += ProcScrollRenderer.HIGH_TIT;
                    // Only expanded headers contribute items. Under a filter only matching items
                    // are drawn, 50 pixels each below the 20-pixel header.
                    if (expMap.get(nomeModalita).toString().equals("T")) {
                        Vector datiProcedura = (Vector) examMap.get(nomeModalita);

                        for (int i = 0; i < datiProcedura.size(); i++) {
                            Object element = datiProcedura.get(i);
                            if (searchStr == null) {
                                if (paintDetail(g2, element, false, selectedObj != null && selectedObj.equals(element), disegnaY)) {
                                    lh += ProcScrollRenderer.HIGH_ELM;
                                    disegnaY += ProcScrollRenderer.HIGH_ELM;
                                }
                            } else {
                                if (element.toString().toLowerCase().indexOf(searchStr.toLowerCase()) > -1) {
                                    if (paintDetail(g2, element, false, selectedObj != null && selectedObj.equals(element), disegnaY)) {
                                        lh += ProcScrollRenderer.HIGH_ELM;
                                        disegnaY += ProcScrollRenderer.HIGH_ELM;
                                    }
                                }
                            }

                            element = null;
                        }
                    }
                }
                nomeModalita = null;
            }
            allProcedure = null;

            // If the height changed and the list now fits but was scrolled, the list resets to the
            // top and repaints once. The second pass measures the same height, so the recursion
            // stops there. Otherwise the scroll bar is resized to the new height.
            if (listHeight != lh) {
                listHeight = lh;

                if (listHeight < dim.height && topY < 0) {
                    topY = 0;
                    scrollBar.setValue(0);

                    // the list now fits: clear and paint again from the top
                    g2.setColor(Color.white);
                    g2.fillRect(0, 0, dim.width, dim.height);
                    paintModel(g2);
                } else {
                    setScrollBarSize();
                }
            }
        }
    }

    /**
     * When the list fits, the bar collapses to zero height so it cannot show; otherwise it takes
     * the rightmost 15 pixels at full height.
     */
    private void setScrollBarSize() {
        Dimension dim = this.getSize();
        if (scrollBar != null) {
            if (listHeight <= dim.height) {
                scrollBar.setSize(0, 0);
                scrollBar.setBounds(0, 0, dim.width - 15, 0);
            } else {
                // Scroll bar value is the number of pixels scrolled, i.e. -topY; visible amount is
                // the viewport height, set after the maximum that it is held within.
                scrollBar.setMaximum(listHeight);
                scrollBar.setVisibleAmount(dim.height);
                scrollBar.setBounds(dim.width - 15, 0, 15, dim.height);
            }
        }
    }

    protected void paintComponent(Graphics g) {
        Dimension dim = this.getSize();
        Graphics2D g2 = (Graphics2D) g;

        g2.setColor(Color.white);
        g2.fillRect(0, 0, dim.width, dim.height);

        paintModel(g2);
    }

    /**
     * A resize can leave blank space below a scrolled list; this slides the list down so its last
     * row meets the bottom. Example: viewport 300, listHeight 500 and topY -300 put the list
     * bottom at 200, so topY becomes -200 and the bar value 200.
     */
    public void doLayout() {
        setScrollBarSize();

        Dimension size = this.getSize();
        if (topY < 0 && topY + listHeight <= size.height) {
            topY = size.height - listHeight;
            scrollBar.setValue(-topY);
        }
    }

    /**
     * Installs a new model and resets scroll, selection, filter and measured height, with every
     * header collapsed. A null model leaves the current one in place.
     */
    public void loadList(HashMap model) {
        if (model == null) {
            return;
        }

        examMap = model;

        expMap = new HashMap();

        //riinizializazione intero
        topY = 0;
        listHeight = -1;
        searchStr = null;
        selectedObj = null;
        scrollBar.setValue(0);

        Iterator nomiProcedure = examMap.keySet().iterator();
        while (nomiProcedure.hasNext()) {
            expMap.put(nomiProcedure.next(), "F");
        }
        nomiProcedure = null;

        repaint();
    }

    /**
     * Does the same reset as loadList(HashMap) but keeps searchStr as the filter. Matching headers
     * still start collapsed, so their matches show only after the header is expanded.
     */
    public void loadList(HashMap model, String searchStr) {
        if (model == null) {
            return;
        }

        examMap = model;

        expMap = new HashMap();

        //riinizializazione intero
        topY = 0;
        listHeight = -1;
        this.searchStr = searchStr;
        selectedObj = null;
        scrollBar.setValue(0);

        Iterator nomiProcedure = examMap.keySet().iterator();
        while (nomiProcedure.hasNext()) {
            expMap.put(nomiProcedure.next(), "F");
        }
        nomiProcedure = null;

        repaint();
    }

    /**
     * The listener Vector is created on first use. The same listener may be added more than once
     * and is then notified once per entry.
     */
    public boolean addListener(ProcScrollListener listener) {
        if (listener == null) {
            return false;
        }

        if (listeners == null) {
            listeners = new Vector();
        }

        return listeners.add(listener);
    }

    public boolean removeListener(ProcScrollListener listener) {
        if (listener == null) {
            return false;
        }

        if (listeners == null) {
            return false;
        }

        // Vector.remove drops only the first matching entry.
        return listeners.remove(listener);
    }

    public Object getSelectedItem() {
        return selectedObj;
    }

    /**
     * Hit-tests by replaying paintModel's layout from topY and skipping "N" headers. A click
     * within a 20-pixel header toggles T/F and clears the selection; a click within a 50-pixel
     * visible item selects it, and a double-click also fires the listener event. Example with topY
     * 0 and the first header expanded: y 35 falls past the header (0–20) into the first item
     * (20–70). A click below every row changes nothing but still repaints.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getSource().equals(this)) {
            if (examMap != null && !examMap.isEmpty()) {
                //gestisce il contar clicco
                int disYClic = e.getY();
                int posizioneSovermal = topY;

                Iterator nomiProcedure = examMap.keySet().iterator();
                while (nomiProcedure.hasNext()) {
                    Object key = nomiProcedure.next();
                    if (!expMap.get(key).toString().equals("N")) {
                        if (disYClic < posizioneSovermal + ProcScrollRenderer.HIGH_TIT) {
                            if (expMap.get(key).toString().equals("T")) {
                                expMap.put(key, "F");
                            } else if (expMap.get(key).toString().equals("F")) {
                                expMap.put(key, "T");
                            }
                            selectedObj = null;
                            repaint();
                            return;
                        } else {
                            posizioneSovermal += ProcScrollRenderer.HIGH_TIT;
                            if (expMap.get(key).toString().equals("T")) {
                                Vector datiProcedura = (Vector) examMap.get(key);

                                for (int i = 0; i < datiProcedura.size(); i++) {
                                    Object element = datiProcedura.get(i);
                                    if (searchStr == null || element.toString().toLowerCase().indexOf(searchStr.toLowerCase()) >= 0) {
                                        if (disYClic < posizioneSovermal + ProcScrollRenderer.HIGH_ELM) {
                                            selectedObj = element;
                                            repaint();
                                            if (e.getClickCount() > 1) {
                                                fireItemSelectEvent();
                                            }
                                            return;
                                        } else {
                                            posizioneSovermal += ProcScrollRenderer.HIGH_ELM;
                                        }
                                    }
                                    element = null;
                                }
                            }
                        }
                    }
                    key = null;
                }
                nomiProcedure = null;
            }

            repaint();
        }
    }

    /**
     * Wheel and key handlers set topY and then the bar value, which arrives here and repaints.
     * Drags on the bar itself update topY only through this callback.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        if (e.getSource().equals(scrollBar)) {
            topY = -e.getValue();
            repaint();
        }
    }

    public void mouseDragged(MouseEvent e) {
    }

    /**
     * Shows the bar only while the pointer is in the rightmost 15-pixel strip and the list
     * overflows; movement anywhere else hides it.
     */
    public void mouseMoved(MouseEvent e) {
        if (e.getSource().equals(this)) {
            Dimension dim = this.getSize();
            if (e.getX() < dim.width - 15) {
                scrollBar.setVisible(false);
            } else {
                if (listHeight > this.getSize().height) {
                    scrollBar.setVisible(true);
                }
            }
        }

        repaint();
    }

    /**
     * Leaving the bar hides it unless a button is still held. In that case mouseReleased hides it
     * if the release falls outside the bar's 15-pixel width.
     */
    public void mouseExited(MouseEvent e) {
        if (e.getSource().equals(scrollBar)) {
            if (!pressed) {
                scrollBar.setVisible(false);
                repaint();
            }
        }
    }

    public void mousePressed(MouseEvent e) {
        if (e.getSource().equals(scrollBar)) {
            pressed = true;
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.getSource().equals(scrollBar)) {
            pressed = false;
            if (e.getX() < 0 || e.getX() > 15) {
                scrollBar.setVisible(false);
                repaint();
            }
        }
    }

    /**
     * Takes focus on entry so the arrow, Home, End and Page keys reach keyPressed.
     */
    public void mouseEntered(MouseEvent e) {
        if (e.getSource().equals(this)) {
            requestFocus();
        }
    }

    /**
     * Each wheel notch moves the list 10 pixels, clamped between 0 and viewport height minus
     * listHeight. For example, a 300-pixel viewport and a 500-pixel list give a range of -200 to
     * 0. Nothing happens when the list fits.
     */
    public void mouseWheelMoved(MouseWheelEvent e) {
        Dimension dim = this.getSize();
        if (e.getSource().equals(this)) {
            if (listHeight > dim.height) {
                topY -= (e.getWheelRotation() * 10);
                if (topY > 0) {
                    topY = 0;
                }
                if (topY < dim.height - listHeight) {
                    topY = dim.height - listHeight;
                }
                scrollBar.setValue(-topY);
            }
        }
    }

    /**
     * Up and Down scroll 10 pixels, Page Up and Page Down scroll 100, and Home and End jump to
     * either limit. The same clamp as the wheel then applies, and other keys leave topY unchanged.
     */
    public void keyPressed(KeyEvent e) {
        Dimension dim = this.getSize();
        if (e.getSource().equals(this)) {
            if (listHeight > dim.height) {
                int code = e.getKeyCode();
                if (code == KeyEvent.VK_UP) {
                    topY += 10;
                } else if (code == KeyEvent.VK_DOWN) {
                    topY -= 10;
                } else if (code == KeyEvent.VK_HOME) {
                    topY = 0;
                } else if (code == KeyEvent.VK_END) {
                    topY = dim.height - listHeight;
                } else if (code == KeyEvent.VK_PAGE_UP) {
                    topY += 100;
                } else if (code == KeyEvent.VK_PAGE_DOWN) {
                    topY -= 100;
                }

                if (topY > 0) {
                    topY = 0;
                }
                if (topY < dim.height - listHeight) {
                    topY = dim.height - listHeight;
                }

                scrollBar.setValue(-topY);
            }
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
