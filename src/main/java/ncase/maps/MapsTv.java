/*
 * Hosts a 512 by 512 map display that is driven by short text commands and answers through a reply
 * queue. doCommand dispatches on a command's leading characters to helpers that draw text and
 * lines on an overlay, clear the image, lay out a widget panel, build a numbered popup menu,
 * switch lookup tables, and swap a cine view in for the still view. Mouse presses, menu picks and
 * panel actions go onto the shared EventQueue alongside text replies, and getNextQueuedEvent hands
 * them out as strings, oldest first except for JR answers, which jump to the front. The
 * queue-reading, command and refresh methods lock on this object, so their queue and display
 * changes do not interleave.
 */
package ncase.maps;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ncase.query.ImageServerFactory;
import ncase.swing.ImageData;
import ncase.swing.Tv;
import ncase.swing.TvContainer;
import ncase.swing.TvObject;
import ncase.swing.TvOverlay;
import ncase.swing.TvPane;
import ncase.swing.TvRasterLayout;
import ncase.swing.TvSet;
import ncase.swing.colour.ColorBarContainer;
import ncase.util.DataFile;

public class MapsTv extends TvContainer implements DspecListener,
    MapsCursorListener, ActionListener {
    public static final int GM_DATA = 0;
    public static final int GM_OVERLAY = 1;
    public static final int GM_UNDERLAY = 2;
    public static final int GM_ALL_PLANES = 3;

    /**
     * Logical display size in pixels; panel positions and sizes are stored as fractions of
     * DSPEC_WIDTH.
     */
    public static final int DSPEC_WIDTH = 512;
    public static final int DSPEC_HEIGHT = 512;
    
    private Dspec dspec;
    private Tv tv;
    private TvPane mapsPane;
    private MapsOverlay overlay;
    /**
     * Widget panel that stays off the display until a Pm command adds it to mapsPane.
     */
    private MapsPanel panelCursor;
    /**
     * Second view on the same overlay layer; it has no parent until a D command swaps it in for
     * tv, and doCommand uses that parent check to tell which view is showing.
     */
    private Tv cineTv;
    private ImageData im ;
    private PromptListener promptListener;
    private EventQueue eventQueue = new EventQueue();
    /**
     * Number of the last popup item picked, counting from 1, or 0 if its command did not parse;
     * reported by the yv command.
     */
    private int lastMenuSelection;
    
    public MapsTv() {
        super(true);
        setColorBarOrientation(3);
        TvSet tvSet = getTvSet();
        tvSet.setRotateEnabled(false);
        // Layer 1 is an overlay layer that generates objects for both tv and cineTv, while layer 2
        // holds whichever view is visible.
        TvOverlay tvLayer = (TvOverlay)getTvSet().getTvLayer(1);
        tv = new Tv(tvLayer, true, true);
        tv.setParentColorBar(getColorBar());
        tvLayer.addObjectGenerator(tv);
        ColorBarContainer colorBar = getColorBar();
        colorBar.addColorBarListener(tv);
        JComponent layer2 = tvSet.getTvLayer(2);
        ((TvRasterLayout)layer2.getLayout()).setFormat(1);
        layer2.add(tv);
        tv.layoutTv();
        // The pane inside the still view; the image, the map overlay and the panel are attached to
        // it rather than to tv.
        mapsPane = (TvPane)((TvObject)tv.getTvComponent()).getComponent(0);
        // The 2D image class is loaded by name, so if it cannot be loaded or initialised a plain
        // ImageData of the same 512 by 512 size is used instead.
        try {
            im = (ImageData)Class.forName(
                "ncase.swing.ImageData2D").newInstance();
            im.initImage(0, 0, DSPEC_WIDTH, DSPEC_HEIGHT, 255.0);        
        } catch(Exception rx) {
            im = new ImageData(0,
                null, 0, DSPEC_WIDTH, DSPEC_HEIGHT);
        }
        mapsPane.setImage(im);
        overlay = new MapsOverlay();
        overlay.setOverlayParent(mapsPane);
        overlay.setParentTv(tvSet);
        overlay.setColorMap(colorBar.getOverlayColors());
        mapsPane.addOverlayObject(overlay);
        panelCursor = new MapsPanel();
        panelCursor.setActionListener(this);
        panelCursor.setOverlayParent(mapsPane);
        cineTv = new Tv(tvLayer, true, true);
        cineTv.setParentColorBar(getColorBar());
        tvLayer.addObjectGenerator(cineTv);
        // Created last and given this object, so the image, pane and overlay that the refresh and
        // command methods use already exist.
        dspec = new Dspec();
        dspec.init(this, false, null);
    }

    public void addPromptListener(PromptListener l) { 
        promptListener = l;
    }

    public int getDspec() { 
        return dspec.getHandle();
    }
    
    /**
     * Nulling eventQueue under the lock makes a thread waiting in getNextQueuedEvent return null
     * on its next poll instead of polling forever.
     */
    public synchronized void dispose() { 
        super.dispose();
        
        eventQueue.dispose(); eventQueue = null;
        dspec.dispose(); dspec = null;
        
        cineTv.dispose(); cineTv = null;
        
        im.dispose(); im = null;
        tv = null;
        mapsPane = null;
        overlay = null;
    }
    
    public void showColorBar() {}

    public void setBusy(int flags, int priority) {}
 
    /**
     * Replaces the whole image with the given pixels, then repaints the pane and layer 1, which
     * draws the objects generated for both views.
     */
    public synchronized void refreshTvData(byte[] pixels) {
        im.setPixels(pixels);
        mapsPane.repaint();
        TvOverlay tvLayer = (TvOverlay)getTvSet().getTvLayer(1);
        tvLayer.repaint();
    }

    public synchronized void refreshOverlayData(byte[] pixels) {
        // Not implemented. Should convert pixels into overlay reps.
        overlay.repaint();
    }
 
    /**
     * Polls every 10 ms until the queue has an entry, releasing the lock while sleeping so other
     * threads can add to it. Returns null once dispose has run and "!" if the sleep is
     * interrupted. A ButtonEvent is turned into text such as "1 120 45\n" for button 1 at 120,45;
     * every other entry is already a String.
     */
    public Object getNextQueuedEvent() {
        while(true) {
            synchronized(this) {
                if(eventQueue == null) return null;
                if(eventQueue.length() > 0) break;
            }
            try { Thread.sleep(10); } catch(Exception x) { return "!"; }
        }
        synchronized(this) {
            if(eventQueue == null) return null;
            Object msg = eventQueue.next();
            if(msg instanceof ButtonEvent) {
                ButtonEvent be = (ButtonEvent)msg;
                msg = "" + be.button + " " + be.x + " " + be.y + "\n";
            }
            return (String)msg;
        }
    }

    /**
     * Appends a reply string behind any entries already waiting.
     */
    public synchronized void qReply(String reply) {
        eventQueue.add(reply);
    }
 
    /**
     * The first character picks the handler: D, P, y and l commands leave the current view alone,
     * while every other command first returns the display from the cine view to the still view. A
     * command that matches no prefix is ignored after that switch.
     */
    public synchronized void doCommand(String command) {
       if(command.startsWith("D")) {
           doURLCommand(command.substring(1));
           return;
        } 
       
       if(command.startsWith("P")) {
           doPanelCommand(command.substring(1));
           return;
       }
       
       if(command.startsWith("y")) {
           doMenuCommand(command.substring(1));
           return;
       }
       
       if (command.startsWith("l")) {
           doLutCommand(command.substring(1));
           return;
       }
       
       // Any other command switches the cine view back to the still view.
       JComponent jc = (JComponent)cineTv.getParent();
       // A non-null parent means the cine view is showing; the timer stops and cine is deactivated
       // before tv goes back into layer 2, and revalidate lets the layout pick up the swapped
       // child.
       if(jc != null) {
           getTvSet().stopCineTimer();
           cineTv.setCineActive(false);
           jc.remove(cineTv);
           getTvSet().getTvLayer(2).add(tv);
           getTvSet().getTvLayer(2).revalidate();
           mapsPane.repaint();
       }       

       if(command.startsWith("JP")) {
           try {
               // Moves the next button event in the queue to the end of
               // the reply queue as a plain text reply. If the queue is
               // empty, or its next event is not a button event, nothing
               // is moved.
               if(!(eventQueue.q.elementAt(0) instanceof ButtonEvent)) return;
               ButtonEvent be = (ButtonEvent)eventQueue.next();
               eventQueue.add("" + be.button + " " + be.x + " " + be.y);
           } catch(Exception x) {} 
           return;
       }
       
       if(command.startsWith("JR")) {
           // The answer goes to the front of the queue so it is read before pending entries; with
           // two clicks queued, "1" is returned by the next getNextQueuedEvent ahead of both.
           if(eventQueue.length() > 0) eventQueue.setNextMessage("1");
           else eventQueue.setNextMessage("0");
           return;
       }
       
       // The prefix includes a space, so the text after "JX " is the cursor mode.
       if(command.startsWith("JX ")) {
           cursorCommand(command.substring(3));
           return;
       }

       if(command.startsWith("T")) {
           doTextCommand(command.substring(1));
           return;
       }

       if(command.startsWith("JL ")) {
           drawLine(command.substring(3));
           return;
       }

       if(command.startsWith("JC ")) {
           clearDisplay(command.substring(3));
           return;
       }
    }
    
    public void setMapsFont(int size) {
    }
    
    public void createPrompt(int x, int y, int z, int o, String title) { 
        if (promptListener != null)
            promptListener.createPrompt(x, y, z, o, title);
    }
    
    public void setPrompt(String title) { 
        if (promptListener != null) promptListener.setPrompt(title);
    }
    
    /**
     * Builds a popup from titles separated by newlines, numbering the items from 1 in their action
     * commands. The loop ends when nextToken throws after the last title, so blank lines are
     * skipped, and an empty string gives an empty menu that still replaces the old one.
     */
    public void createClientMenu(String items) { 
        JPopupMenu jpm = new JPopupMenu();
        try {
            StringTokenizer st = new StringTokenizer(items, "\n\r");
            int itemNumber = 1;
            while(true) {
                String title = st.nextToken();
                JMenuItem jmi = new JMenuItem(title);
                jmi.setActionCommand("" + itemNumber ++);
                jmi.addActionListener(this);
                jpm.add(jmi);
            }
        } catch(Exception x) {}
        overlay.setClientMenu(jpm);
    }
    
    public void removeClientMenu() {
        overlay.setClientMenu(null);
    }
    
    /**
     * A panel action carries "Panel " and a reply prefix; the panel's current key-value text and a
     * newline are appended and queued as one string. Any other command is a menu item number,
     * stored for the yv command, and a button 3 event at 0,0 is queued to signal the pick; a
     * number that does not parse is stored as 0.
     */
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if(cmd.startsWith("Panel ")) {
            String kvpValues = panelCursor.getKVPValues();
            kvpValues = kvpValues + "\n";
            cmd = cmd.substring(6) + kvpValues;                
            eventQueue.add(cmd);
            return;
        } else { // ActionEvent comes from an item on the Menu
            int mc = 0;
            try { mc = Integer.parseInt(cmd); } catch(Exception x) {}
            lastMenuSelection = mc;
            eventQueue.add(new ButtonEvent(3, 0, 0));
        }
    }
    
    // Queues a mouse button press on the display as a button event.
    public void mouseButtonPressed(int button, int x , int y) {
        eventQueue.add(new ButtonEvent(button, x, y));
   } 
    
    /**
     * Only the first letter matters: o detaches this object as the overlay's cursor listener, p, s
     * and n attach it, and anything else is only printed.
     */
    private void cursorCommand(String cmd) {
        if(cmd.startsWith("o")) { // cursor off.
            overlay.setCursorListener(null);
        } else if(cmd.startsWith("p") || cmd.startsWith("s")
                || cmd.startsWith("n")) {
            overlay.setCursorListener(this);            
        } else {
            System.out.println("Cursor command: " + cmd);
        }
    }    
    
    /**
     * Each D command first puts the cine view into layer 2 in place of tv. Dl names a data file
     * fetched from the maps image server into the cine view, with load failures printed; Dc1
     * maximises pane 0, hides its scrollbar and starts the cine timer, and any other Dc value
     * stops the timer and restores the pane.
     */
    private void doURLCommand(String command) {

        if(cineTv.getParent() == null) {
            // Switch the cine view in place of the still view.
            getTvSet().getTvLayer(2).remove(tv);
            getTvSet().getTvLayer(2).add(cineTv);
            getTvSet().getTvLayer(2).revalidate();
        }


        if(command.startsWith("l")) {
            String r = command.substring(1).trim();
            try {
                DataFile df = ImageServerFactory.getMapsServer()
                    .getDataFile(r);
                cineTv.setDataFile(df);
            } catch(Exception x) { x.printStackTrace(); }
        } else if(command.startsWith("c")) {
            if("1".equals(command.substring(1).trim())) {
            // Maximize And Cine.
            cineTv.maximizePane(0);
            cineTv.setScrollbarEnabled(false);
            cineTv.setCineActive(true);
            getTvSet().startCineTimer();
            } else {
                // Un-maximize
                getTvSet().stopCineTimer();
                cineTv.setCineActive(false);
                cineTv.unmaximizePane(0);
            }
        }
    }    
    
    /**
     * Only "l n" is acted on; a missing or non-numeric n is ignored and the scale stays as it was.
     */
    private void doLutCommand(String command) {
        if(command.startsWith("l")) {
            String cmdData = command.substring(1);
            try {
                StringTokenizer st = new StringTokenizer(cmdData, " ");
                int lutNumber = Integer.parseInt(st.nextToken());
                // Indexing is one-based. Subtract one and send it through.
                setScale(lutNumber - 1);
            } catch(Exception x) {
            }            
        } else {
           System.out.println("Do lut command = " + command);
        }
    }

    /**
     * yc builds the menu from the rest of the text, yd removes it, and yv queues the last
     * selection padded with spaces and cut to three characters, so 7 is sent as "7  " and 12 as
     * "12 ".
     */
    private void doMenuCommand(String command) {
        String popupString = "";
        if(command.startsWith("c")) {
            createClientMenu(command.substring(1));
        } else if(command.startsWith("d")) {
            removeClientMenu();
        } else if(command.startsWith("v")) {
            String mms = "" + lastMenuSelection + "    ";
            eventQueue.add(mms.substring(0,3));
        } else System.out.println(
            "Unrecognized menu command " + command);
    }
    
    private void doPanelCommand(String command) {
        String popupString = "";
        if(command.startsWith("m")) {
            // 'm x y w h title' lays out a panel with a title. Sizes are
            // given in display pixels; x or y < 0 centres the panel.
            Rectangle r = new Rectangle(0, 0, 256, 64);
            String cmdData = command.substring(1);
            // Parsing stops at the first missing or bad token, so fields read before it keep their
            // values and the rest keep the 256 by 64 default at 0,0; title tokens are rejoined
            // with single spaces.
            try {
                StringTokenizer st = new StringTokenizer(cmdData, " ");
                r.x = Integer.parseInt(st.nextToken());
                r.y = Integer.parseInt(st.nextToken());
                r.width = Integer.parseInt(st.nextToken());
                r.height = Integer.parseInt(st.nextToken());
                while(true) {
                    String tok = st.nextToken();
                    popupString += tok;
                    popupString += " ";
                }
            } catch(Exception x) {}
            panelCursor.setPreferredSize(new Dimension(r.width, r.height));
            // A 256 pixel wide panel gets width 256 / 512 = 0.5, and with x = -1 its x becomes (1
            // - 0.5) / 2 = 0.25, centring it; x = 128 gives 0.25 directly.
            panelCursor.width = r.width / (double)DSPEC_WIDTH; 
            panelCursor.height = r.height / (double)DSPEC_WIDTH; 
            panelCursor.setTitle(popupString.trim());
            if(r.x < 0) {
                panelCursor.x = (1.0 - panelCursor.width) / 2.0;
            } else {
                panelCursor.x = (double)r.x / (double)DSPEC_WIDTH;
            }
            if(r.y < 0) {
                panelCursor.y = (1.0 - panelCursor.height) / 2.0;
            } else {
                panelCursor.y = (double)r.y / (double)DSPEC_WIDTH;
            }
            mapsPane.addOverlayObject(panelCursor);
            panelCursor.doLayout();
            mapsPane.repaint();
        } else if(command.startsWith("u")) {
            // The panel may have no parent, in which case the remove call throws and the catch
            // skips it; its widgets are cleared so the next Pm starts empty.
            mapsPane.removeOverlayObject(panelCursor);
            panelCursor.removeAll();
            try {
                JComponent jc = (JComponent)panelCursor.getParent();
                jc.remove(panelCursor);
            } catch(Exception x) {}
            mapsPane.repaint();
        } else if(command.startsWith("C")) {
            // C adds one widget described by the rest of the text; revalidation only happens when
            // the panel is on screen.
            panelCursor.addWidget(command.substring(1));
            if(panelCursor.isShowing()) panelCursor.revalidate();
        } else if(command.startsWith("F")) {
            System.out.println("Panel font:" + command);
        } else if(command.startsWith("g")) {
            System.out.println("Panel grid:" + command);
        } else System.out.println("Unrecognized panel command:" + command);
    }
    
    /**
     * Tf and Te read their argument from index 2, skipping the separator after the letter. Te
     * queues "ascent descent width height" for the text in the component's font, Ts queues the
     * same four values using the width of "W", Td replaces text at a position and Tt adds it.
     */
    private void doTextCommand(String command) {
        int w, d, h;
        Font f = getFont();

        if(command.startsWith("f")) { // Set Font.
            try {
                int mf = Integer.parseInt(command.substring(2));
                setMapsFont(mf);                
            } catch(Exception x) {}
        } else if(command.startsWith("e")) { // Text Extent.
            FontMetrics fm = getFontMetrics(f);
            w = fm.stringWidth(command.substring(2));
            h = fm.getHeight();
            int a = fm.getAscent(); d = fm.getDescent();
            eventQueue.add("" + a + " " + d + " " + w + " " + h);                
        } else if(command.startsWith("d")) { // Replace Text
            drawString(command.substring(1), true);
        } else if(command.startsWith("t")) { // Draw Text
            drawString(command.substring(1), false);
        } else if(command.startsWith("s")) {
            FontMetrics fm = getFontMetrics(f);
            w = fm.stringWidth("W");
            h = fm.getHeight();
            int a = fm.getAscent(); d = fm.getDescent();
            eventQueue.add("" + a + " " + d + " " + w + " " + h);
        }
    }
    
    /**
     * Expects "mode,x,y,w,h"; if any of the five fields is missing or not a number, nothing is
     * cleared.
     */
    private void clearDisplay(String command) {
        Rectangle r = new Rectangle(0, 0, DSPEC_WIDTH, DSPEC_HEIGHT);
        int clearMode;
        try {
            StringTokenizer st = new StringTokenizer(command, ",");
                clearMode = Integer.parseInt(st.nextToken());
                r.x = Integer.parseInt(st.nextToken());
                r.y = Integer.parseInt(st.nextToken());
                r.width = Integer.parseInt(st.nextToken());
                r.height = Integer.parseInt(st.nextToken());
        } catch(Exception x) { return; } // Ignore error.
        // Mode 0 clears the image, 1 clears the rectangle on the overlay, and 3 does both, leaving
        // the repaint to the overlay branch so it happens once; other modes do nothing.
        if((clearMode == 0) || (clearMode == 3)) {
            im.clearPixels();
            if(clearMode != 3) mapsPane.repaint();
        }
        if((clearMode == 1) || (clearMode == 3)) {
             overlay.clear(r);
             mapsPane.repaint();
        }
   }

    /**
     * Expects "x y colour method text". Words are only collected after all four numbers parse, so
     * a short or malformed command leaves the text empty and draws nothing. With deletes set, text
     * at the same x,y is removed first, which is how Td replaces rather than stacks text.
     */
    private void drawString(String command, boolean deletes) {
        String text = "";
        int x = 0, y = 0, colourId = 0, method = 1;
        try {
            StringTokenizer st = new StringTokenizer(command,  " ");
            x = Integer.parseInt(st.nextToken());
            y = Integer.parseInt(st.nextToken());
            colourId = Integer.parseInt(st.nextToken());
            method = Integer.parseInt(st.nextToken());
            while(true) {
                String ext = st.nextToken();
                text += ext; text += " ";
            }
        } catch(Exception x2) {}
        text = text.trim();
        if(text.length() > 0) {
            if(deletes) overlay.removeTextAt(x, y);
            overlay.addText(text, x, y, colourId, method);
            if(!overlay.isVisible()) overlay.setVisible(true);
        }               
    }

    /**
     * Expects six comma-separated numbers, x1,y1,x2,y2,colour,width; if any is missing or not a
     * number, no line is added. A hidden overlay is made visible so the line appears.
     */
    private void drawLine(String command) {
        Point p1 = new Point();
        Point p2 = new Point();
        int colourId, lineWidth;
        try {
            StringTokenizer st = new StringTokenizer(command, ",");
            p1.x = Integer.parseInt(st.nextToken());
            p1.y = Integer.parseInt(st.nextToken());
            p2.x = Integer.parseInt(st.nextToken());
            p2.y = Integer.parseInt(st.nextToken());
            colourId = Integer.parseInt(st.nextToken());
            lineWidth = Integer.parseInt(st.nextToken());
        } catch(Exception x) { return; } // Ignore error.
        overlay.addLine(p1, p2, colourId);
        if(!overlay.isVisible()) overlay.setVisible(true);
    }

    // Reply Queue Class
    protected class EventQueue {
        /**
         * Holds String replies and ButtonEvent presses together, shared by the command handlers,
         * the listeners and getNextQueuedEvent.
         */
        private Vector q = new Vector();
        public EventQueue() {}
        public void add(ButtonEvent be) { q.addElement(be); }
        public void add(String s) { q.addElement(s); }
        /**
         * Inserts at the front so this message is read before everything already queued.
         */
        public void setNextMessage(String s) {
            q.insertElementAt(s, 0);
        }
        public int length() { return q.size(); }
        /**
         * Removes and returns the oldest entry, or null when the queue is empty.
         */
        public Object next() {
            Object r;
            try {
                r = q.elementAt(0);
                q.removeElementAt(0);
            } catch(Exception x) {
                r = null;
            }
            return r;
        }
        public void clear() { q.removeAllElements(); }
        public void dispose() { clear(); q=null; }
    }

    /**
     * Button number and display coordinates of one press; actionPerformed also queues button 3 at
     * 0,0 for a popup menu pick.
     */
    class ButtonEvent {
        public int button;
        public int x;
        public int y;
        public ButtonEvent(int button, int x, int y) {
            this.button = button;
            this.x = x;
            this.y = y;
        }
    }
}
