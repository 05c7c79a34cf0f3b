/*
 * Shows a non-modal dialog that compares two DICOM entries in a background thread and lists their
 * differences in a scrolling column. analyze stores the two model/index pairs under the dialog's
 * lock and starts a worker. run copies those pairs, loads both files, builds a DicomCompare and
 * hands it to the content pane. The ScrollPanel passes results to a DiffPanel, which stacks each
 * rendered difference at full width, or shows a centered "no differences" banner when there are
 * none. A later analyze call or dispose replaces the worker field, so an earlier worker sees it is
 * stale and drops its result.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DicomCompare;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;

public class DiffDialog extends JDialog implements ActionListener, Runnable
{
    /**
     * Default dialog and viewport size in pixels; the dialog is centered on screen from these.
     */
    private static int EWIDTH  = 512;
    private static int EHEIGHT = 400;

    private Frame parentFrame;
    private boolean disposed;
    private Thread analyzer;
    
    private QueryListModel model1, model2;
    private int            index1, index2;
    
    public DiffDialog(Frame parentFrame, String title)
    {
        super(parentFrame, title, false);
        this.parentFrame  = parentFrame;
        initialize();
    }

    private void initialize()
    {
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        ScrollPanel panel = new ScrollPanel(this);
        panel.setPreferredSize(new Dimension (EWIDTH, EHEIGHT));
        panel.setBounds(0, 0, EWIDTH, EHEIGHT);
        setContentPane(panel);

        // Fallback when the toolkit cannot report the screen size; at 1024x768 the dialog's origin
        // is (256, 184).
        Dimension dim = new Dimension(1024, 768);
        try {dim = Toolkit.getDefaultToolkit().getScreenSize();} catch(Exception e) {}
        setBounds((dim.width - EWIDTH) / 2, (dim.height - EHEIGHT) / 2, EWIDTH, EHEIGHT);
        setResizable(true);
    }

    /**
     * Clears old results first; each call starts a new thread without waiting for an earlier one
     * to finish.
     */
    public void analyze(QueryListModel model1, int index1, QueryListModel model2, int index2)
    {
        ((ScrollPanel) getContentPane()).clearResults();
        disposed = false;
        
        synchronized (this) {
            this.model1 = model1;
            this.index1 = index1;
            this.model2 = model2;
            this.index2 = index2;
            analyzer = new Thread(this, "DicomDiff");
            analyzer.start();
        }
    }
    
    public void run()
    {
        QueryListModel m1, m2;
        int            i1, i2;
        // Copies the request under the lock so a concurrent analyze call cannot mix fields from
        // two requests.
        synchronized (this) { m1 = model1; i1 = index1; m2 = model2; i2 = index2; }
        try {
            ProgressInfo pi  = new ProgressInfo();
            DataFile     df1 = m1.getDataFile(i1, pi);
            DataFile     df2 = m2.getDataFile(i2, pi);
            // Both data files are cast to DicomFile; any other type ends in the catch below and no
            // results are shown.
            DicomCompare dc  = new DicomCompare((DicomFile) df1, (DicomFile) df2);
            // Only the latest worker publishes: a newer analyze call or dispose has replaced or
            // cleared analyzer, so this thread quits.
            synchronized (this) { if (analyzer != Thread.currentThread()) return; }
            ((ScrollPanel) getContentPane()).setResults(dc);
        }
        catch(Exception e) { System.out.println("DiffDialog crashed: " + e); }
    }
    
    /**
     * Any action hides the dialog; the ABORT command also stops the worker first.
     */
    public void actionPerformed(ActionEvent ae)
    {
        if ("ABORT".equals(ae.getActionCommand()))
            dispose();
        setVisible(false);
    }

    /**
     * Overrides JDialog.dispose without calling super, so only the worker is stopped and the
     * window stays usable. The try covers analyzer being null when no analysis has run.
     */
    public void dispose()
    {
        disposed = true;
        try {analyzer.interrupt();} catch(Exception e) {}
        analyzer = null;
    }

    protected static class ScrollPanel extends JScrollPane
    {
        private final DiffDialog dialog;
        
        public ScrollPanel(DiffDialog dialog)
        {
            // The DiffPanel is the viewport's view; setResults and clearResults reach it through
            // getViewport().getView().
            super(new DiffPanel(dialog));
            this.dialog = dialog;
            setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }
        
        public void setResults(DicomCompare dc)
        {
            ((DiffPanel) getViewport().getView()).setResults(dc);
        }
        
        public void clearResults()
        {
            ((DiffPanel) getViewport().getView()).clearResults();
        }
    }
    
    protected static class DiffPanel extends JPanel
    {
        private final DiffDialog dialog;

        public DiffPanel(DiffDialog dialog)
        {
            this.dialog = dialog;
            
            // With a null layout, positions come from the overridden doLayout and the scroll
            // extent from getPreferredSize.
            setLayout(null);
            setOpaque(true);
            setBackground(Color.white);
            add(new JLabel("Loading Files..."));
        }
        
        public void clearResults()
        {
            removeAll();
        }
        
        /**
         * Called from the worker thread in run; it takes rendered results until the comparison
         * returns null, and each one becomes a stacked row.
         */
        public void setResults(DicomCompare dc)
        {
            removeAll();

            JComponent comp;
            while ((comp = dc.getNextRenderedResult()) != null)
                add(comp);
            if (getComponentCount() == 0)
                add(new IdenticalObjects(dialog));
            
            // Sizing the panel to its preferred size lets the scroll pane scroll when the rows are
            // taller than the viewport.
            Dimension dim = getPreferredSize();
            setBounds(0, 0, dim.width, dim.height);
            doLayout();
            repaint();
        }
        
        /**
         * Stacks rows top to bottom at the panel's full width and each row's preferred height;
         * rows of 20 and 35 px span y 0–20 and 20–55.
         */
        public void doLayout()
        {
            Dimension allocated = getSize();
            int top = 0;
            
            for (int i = 0; i < getComponentCount(); i++)
            {
                Component comp = getComponent(i);
                Dimension dim  = comp.getPreferredSize();
                comp.setBounds(0, top, allocated.width, dim.height);
                comp.doLayout();
                top += dim.height;
            }
        }
    
        /**
         * Height is the sum of the row heights and width is the widest row, matching how doLayout
         * stacks them.
         */
        public Dimension getPreferredSize()
        {
            int height = 0;
            int width  = 0;
            
            for (int i = 0; i < getComponentCount(); i++)
            {
                Dimension dim = getComponent(i).getPreferredSize();
                height += dim.height;
                if (dim.width > width) width = dim.width;
            }
            
            return new Dimension(width, height);
        }
    }

    private static class IdenticalObjects extends JPanel
    {
        private String message;
        private final DiffDialog dialog;
        
        public IdenticalObjects(DiffDialog dialog)
        {
            this.dialog = dialog;
            message = NCaseUI.getTranslation("No Differences Found");
            setFont(new Font("Arial", Font.BOLD, 20));
        }
        
        public void paint(Graphics g)
        {
            Dimension dim = getSize();
            g.setColor(Color.white);
            g.fillRect(0, 0, dim.width, dim.height);

            g.setColor(Color.black);
            Font font = getFont();
            FontMetrics fm = getFontMetrics(font);
            g.setFont(font);
            // x splits the leftover width evenly; adding getHeight to y puts the baseline so the
            // line box sits in the vertical middle.
            int x = (dim.width  - fm.stringWidth(message)) / 2;
            int y = (dim.height - fm.getHeight()) / 2;
            g.drawString(message, x, y + fm.getHeight());
        }
        
        public Dimension getPreferredSize()
        {
            FontMetrics fm = getFontMetrics(getFont());
            // Adds a 16 px margin on each side and makes the banner twice the line height.
            return new Dimension(fm.stringWidth(message) + 32, fm.getHeight() * 2);
        }
    }
}
