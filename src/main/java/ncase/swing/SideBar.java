package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/** Provides the "side bar" interface for applications like the Tree View.
 * Applications are stacked vertically in the order they were added, each
 * with an optional close button and a draggable divider for resizing.
 * When space is short, all applications are scaled down proportionally,
 * and the last visible application takes up any space left over.<br> <br>
 *
 * To add a new application, call addApplication with the name of the
 * application and the corresponding component.<br>
 *
 * The preferred size of the applications is based on their combined size
 * plus the insets of the side bar.<br> <br>
 *
 */
public class SideBar extends JPanel
                   implements MouseListener, MouseMotionListener, ActionListener
{
    private int hgap = 16;
    private int startDragY;
    private Color bg = new Color(137,167,201);
    private ActionListener theListener = null;
    
    
    /** Default constructor to create a new, empty SideBar.
     */
    public SideBar() {
	setLayout(null);
	setOpaque(false);
	addMouseListener(this);
        setBackground(bg);
    }

    /** Helper method to add a closable application to the sidebar.  
     */
    public void addApplication(String appName, JComponent c)
    {
        addApplication(appName,c,true);
    }

    /** Method to add an application named <code>appName</code> and component <code>c</code>
     * to the side bar at the end of the list.
     *
     * @param appName String name of the application
     * @param c JComponent the application container
     * @param closable boolean indicating if the application can be closed
     */
    public void addApplication(String appName, JComponent c, boolean closable) {
        AppContainer b = new AppContainer(this, this, appName, c);
	b.addResizeListener(this, this);
        b.setClosable(closable);
	add(b);
    }


    /** Method to add an application named <code>appName</code> and component <code>c</code> 
     * to the side bar at the <code>i</code>th position of the list.
     *
     * @param appName String name of the application
     * @param c JComponent the application container
     * @param closable boolean indicating if the application can be closed
     * @param i int indicating the position in the layout
     */
    public void addApplication(String appName, JComponent c, boolean closable, int i) {
        AppContainer b = new AppContainer(this, this, appName, c);
	b.addResizeListener(this, this);
        b.setClosable(closable);
	add(b, i);
    }
    
    /** Removes the application from the SideBar.  If more than one component with
     * the given label exists, only the earliest (or topmost) will be removed.
     */
    public void removeApplication(String appName) {
        AppContainer b = getApp(appName);
        if (b == null) {
	    return;
	}
        remove(b);
    }

    /** Sets the visibility of the application in the sidebar
     *
     * @param appName String of the application name
     * @param b boolean twiddling visibility
     */
    public void setAppVisible(String appName, boolean b) {
        AppContainer c = getApp(appName);
	// Returning early when the visibility is already as requested skips a relayout and repaint
	// that would change nothing.
	if (c == null || c.isVisible() == b) {
	    return;
	}
	c.setVisible(b);
	doLayout();
	repaint();
    }
    
    /** Gets the visibility of the application in the sidebar, or false if
     * the application doesn't exist in the SideBar.
     *
     * @param appName String of the application name
     */
    public boolean getAppVisible(String appName) {
        AppContainer b = getApp(appName);
	if (b != null) {
	    return b.isVisible();
	}
	return false;
    }

    /** Retrieves the AppContainer for the application by looking for the 
     * correct name among the side bar's components.  If not present, or if no apps are present, null 
     * is returned.
     */
    protected AppContainer getApp(String appName) {
        for (int i=0; i<getComponentCount(); i++) {
	    // Every child is cast to AppContainer, so anything added to this panel other than through
	    // addApplication makes this throw ClassCastException. A null appName throws
	    // NullPointerException on the first child.
	    AppContainer b = (AppContainer)getComponent(i);
	    if (appName.equals(b.getAppName())) {
	        return b;
	    }
	}
	return null;
    }
    
    /** Returns true if the sidebar has a visible application
     *
     * @return boolean
     */
    public boolean hasVisibleApplication() {
        for (int i=0; i<getComponentCount(); i++) {
	    if (getComponent(i).isVisible()) {
	        return true;
	    }
	}
	return false;
    }

    /** Enables/disables all the components in the sidebar.
     */
    public void setEnabled(boolean b) {
        for (int i=0; i<getComponentCount(); i++) {
	    getComponent(i).setEnabled(b);
	}
    }
    
    /** Returns the number of visible AppContainers 
     *
     * @return int
     */
    public int countVisibleApplications() 
    {
        int count = 0;
		for (int i = 0; i < getComponentCount(); i++) 
		{
	    	Component c = getComponent(i);
	    	if (!c.isVisible()) continue;
	    	count++;
		}
		return count;
	}
	
	/**
	 * A new Insets is returned on each call, so callers may change the result freely. The 10-pixel
	 * top leaves room above the first application for the rounded background.
	 */
	public Insets getInsets() 
	{
	    return new Insets(10,2,2,2);
	}
	
	public Dimension getPreferredSize() 
	{
		Insets i = getInsets();
		Dimension d = new Dimension(0,0);
		for (int k = 0; k < getComponentCount(); k++) 
		{
	    	AppContainer c = (AppContainer)getComponent(k);
	    	Dimension dd = c.getPreferredSize();
	    	if (dd.width > d.width) 
	    	{
				d.width = dd.width;
	    	}
	    	
	    	// A height set by dragging a divider takes precedence over the component's own
	    	// preferred height. A negative value means no height has been set yet.
	    	int dh = c.getPreferredHeight();
	    	if (dh < 0) 
	    	{
                     // If dd.height > 0, then it has a specific minimum size.
				if (dd.height > 0) 
				{
		    		d.height += dd.height;
				}
			} 
			else 
			{
            	d.height += dh;
			}
		}
		d.height += i.top + i.bottom;
		d.width += i.left + i.right;
		return d;
	}
	
	public void doLayout() 
	{
		// With no visible applications, the children keep their last bounds.
		int numcomps = countVisibleApplications();
		if (numcomps < 1) 
		{
	    		return;
		}
	
		Dimension d = getSize();
		Insets i = getInsets();
		if (d.width < i.left + i.right || d.height < i.top + i.bottom) 
		{
            // Too small to do anything.
	    	return;
		}
	
		int h = d.height - (i.top + i.bottom);
		// This is the even share that each visible application gets when it states no height. For
		// example, 300 pixels of usable height with 3 apps gives 100 each.
		int hPerApp = h / numcomps;

		int prefHeight = 0;		    
		for (int k = 0; k < getComponentCount(); k++) 
		{
		    Component c = getComponent(k);
		    if (!c.isVisible()) 
		    {
		        continue;
		    }
		    AppContainer ac = (AppContainer)c;
		    Dimension dd = ac.getPreferredSize();
		    int dh = ac.getPreferredHeight();
		    if (dh < 0) 
		    {
                // If dd.height > 0, then it has a specific minimum size.
		        if (dd.height <= 0) 
		        {
		            dd.height = hPerApp;
		        }
		        prefHeight += dd.height;
	    	}
	    	else if (dh < hPerApp) 
	    	{
		        prefHeight += dh;
		    }
		    else 
		    {
		        prefHeight += dh;
		    }
		}

		double scale = 1.0;
		if (prefHeight > h) 
		{
	    		// Everything is scaled down together so the total fits. For example, h=300 and
	    		// prefHeight=400 give a scale of 0.75.
	    		scale = (double)h / (double)prefHeight;
		}
		int width = d.width - (i.left + i.right);
		int x = i.left;
		int y = i.top;
		int thisHeight;
		int ncomps = getComponentCount();
		for (int k = 0; k < ncomps; k++) 
		{
	    	Component c = getComponent(k);
		    if (!c.isVisible()) 
		    {
		        continue;
		    }
		    AppContainer ac = (AppContainer)c;
		    Dimension dd = c.getPreferredSize();

		    int dh = ac.getPreferredHeight();
		    if (dh < 0) 
		    {
                // If dd.height > 0, then it has a specific minimun size.
			if (dd.height <= 0) 
			{
		    		dd.height = hPerApp;
			}
			thisHeight = (int)(scale * dd.height);
		    } 
		    else if (dh < hPerApp) 
		    {
				thisHeight = dh;
		    }
		    else 
		    {
				thisHeight = (int)(scale * dh);
		    }
		    Dimension maxDim = c.getMaximumSize();
		    if (maxDim.height > 0 && maxDim.height < thisHeight) 
		    {
				thisHeight = maxDim.height;
		    }
		    // A height that would run past the bottom inset is clipped to the space left, and it
		    // is never negative.
		    if (y + thisHeight > d.height - i.bottom) 
		    {
				thisHeight = d.height - (y + i.bottom);
				if (thisHeight < 0) 
				{
		    		thisHeight = 0;
				}
		    } 
		    else if (k == ncomps - 1) 
		    {
                  // Left over space.
				thisHeight = d.height - (y + i.bottom);
				if (thisHeight < 0) 
				{
		    		thisHeight = 0;
				}
				if (maxDim.height > 0 && maxDim.height < thisHeight) 
				{
		    		thisHeight = maxDim.height;
				}
		    }
		    c.setBounds(x, y, width, thisHeight);
		    c.doLayout();
		    y += thisHeight;
		}
	
		return;
	    }
	
	    /**
	     * The rounded background is painted by hand and super.paint is not called. This is why the
	     * panel is made non-opaque in the constructor.
	     */
	    public void paint(Graphics g) 
	    {	    
			Dimension d = getSize();
			g.setColor(getBackground());
			g.fillRoundRect(0, 0, d.width, d.height, 10, 10);
			paintChildren(g);
	    }
	
	    public void mouseClicked(MouseEvent m) { }

	    public void mousePressed(MouseEvent m) 
	    {
			Object source = m.getSource();
			if (source instanceof AppDivider) 
			{
		    	// The press point is converted into SideBar coordinates. The divider moves on each
		    	// layout, so its own coordinates would drift during a drag.
		    	startDragY = SwingUtilities.convertPoint((AppDivider)source, new Point(m.getX(), m.getY()), this).y;
			}
	    }
	    public void mouseReleased(MouseEvent m) { }
	    public void mouseEntered(MouseEvent m) { }
	    public void mouseExited(MouseEvent m) { }
	    public void mouseMoved(MouseEvent m) { }
	    /**
	     * This assumes every motion listener registration is an AppDivider. Only addApplication
	     * registers this as a motion listener.
	     */
	    public void mouseDragged(MouseEvent m) 
	    {
			AppDivider div = (AppDivider)m.getSource();
			int curY = SwingUtilities.convertPoint(div, new Point(m.getX(), m.getY()), this).y;
			int diffy = curY - startDragY;
	    	if (diffy == 0) 
		{
		    return;
		}
		// The anchor is reset after each step, so diffy is incremental. The new height builds on
		// the container's current actual height, not on the earlier preferred height.
		startDragY = curY;
		AppContainer ac = (AppContainer)div.getParent();
		ac.setPreferredHeight(ac.getSize().height + diffy);
		doLayout();
    }
    
		public void actionPerformed(ActionEvent ae) 
		{
			// The source must be a close button whose parent is an AppContainer. Closing only
			// hides the app. Listeners then receive the command "close=" followed by the app name.
			AppContainer ac = (AppContainer)((JButton)ae.getSource()).getParent();
			ac.setVisible(false);
			doLayout();
			repaint();
			if (theListener != null) 
			{
	    		theListener.actionPerformed(new ActionEvent(
	    												this, ActionEvent.ACTION_PERFORMED,
	    											 	"close=" + ac.getAppName()));
			}
    }
    
		/**
		 * Only one listener is kept. A later call replaces an earlier one, and null removes it.
		 */
		public void addActionListener(ActionListener al) 
		{
			theListener = al;
    }
    
    /** Call when done using this instance.  Should not be reused
     * after disposal.
     */
    public void dispose() {
		theListener = null;				
		for (int i = 0; i < getComponentCount(); i++) 
		{
	    	((AppContainer)getComponent(i)).dispose();
		}
		removeAll();
    }

/** Sets the amount of space between applications and dragging range.
         * The smaller the number this is, the less space between panels.
         * The larger the number, the more free space between draggable edges.
	 */
    public void setHGap(int h) {
	// The gap is read as each divider's height, so the change shows after the relayout.
	hgap = h;
	doLayout();
    }


    private static class AppContainer extends JPanel
    {
	private String name;
	private JComponent app;
        private JButton close;
	private AppDivider div;
	private int preferredHeight;

        private final SideBar sideBar;

	public AppContainer(final SideBar sideBar, ActionListener closeListener, String name, JComponent app) {
	    this(sideBar, closeListener, name, app, true);
	}

	/**
	 * When allowHide is false, the divider is hidden. The container then cannot be resized by
	 * dragging, and it adds no divider height to its size.
	 */
	public AppContainer(final SideBar sideBar, ActionListener closeListener, String name, JComponent app, boolean allowHide) {
            this.sideBar = sideBar;
	    // A value of -1 means the height has not been set by dragging, so the SideBar falls back
	    // to the component's preferred size.
	    preferredHeight = -1;
	    setLayout(null);
	    setOpaque(false);

	    this.name = name;
	    this.app = app;
	    add(app);

		Thumbnail x = new Thumbnail(NCaseUI.getIcon("off.gif"));
		x.setPreferredSize(new Dimension(12,12));
		close = new JButton(x);
		close.setActionCommand("close");
		close.setContentAreaFilled(false);
		close.setBorderPainted(false);
		close.setFocusPainted(false);
		close.setPreferredSize(new Dimension(18, 18));
		
		// Add a rollover icon
		x = new Thumbnail(NCaseUI.getIcon("off.gif"));
		x.setPreferredSize(new Dimension(16,16));
		close.setRolloverIcon(x);
		close.setRolloverEnabled(true);

        close.addActionListener(closeListener);
        
        Thumbnail thumb = new Thumbnail(NCaseUI.getIcon("off.gif"));
        thumb.setPreferredSize(new Dimension(12, 12));
        thumb.setEnabled(false);
        close.setDisabledIcon(thumb);
		add(close);

	    div = new AppDivider(sideBar);
            div.setVisible(allowHide);
	    add(div);
	}

	public void setEnabled(boolean b) {
	    app.setEnabled(b);
	    close.setEnabled(b);
	}

        public void setClosable(boolean b) {
            close.setVisible(b);
        }
    
	public void setPreferredHeight(int h) {
	    preferredHeight = h;
	}

	public int getPreferredHeight() {
	    return preferredHeight;
	}

	public String getAppName() {
	    return name;
	}

	public void addResizeListener(MouseListener ml, MouseMotionListener mml) {
	    div.addResizeListener(ml, mml);
	}

	public void doLayout() {
	    Insets i = getInsets();
	    Dimension d = getSize();
	    
	    int y = i.top;

        if (close.isVisible()) {
            // The button is laid out at a fixed 16 pixels, not at its preferred 18, and the app is
            // placed below it.
            int s = 16;
            close.setBounds(d.width - (s + i.right),
                    y, s, s);
            y += s;
        }

	    if (div.isVisible()) {
	    int divHeight = div.getPreferredHeight();
	    	app.setBounds(i.left, y, 
			d.width - (i.left + i.right),
			d.height - (y + i.bottom + 
			divHeight));
		div.setBounds(i.left, 
			      d.height - (i.bottom + 
			      divHeight), 
			      d.width - (i.left + i.right),
			      divHeight);	
	    }
	    else {
		app.setBounds(i.left, y, 
			d.width - (i.left + i.right),
			d.height - (y + i.bottom));
	    }

	    app.doLayout();
	}

	public Dimension getPreferredSize() {
	    Dimension d = app.getPreferredSize();
	    Insets i = getInsets();
	    d.width += i.left + i.right;
	    d.height += i.top + i.bottom;
	    if (div.isVisible()) {
		d.height += div.getPreferredHeight();
	    }
	    return d;
	}

	public Dimension getMaximumSize() {
	    Dimension d = app.getMaximumSize();
	    // The app's maximum is used only when both sides are positive. Otherwise the JPanel
	    // default applies.
	    if (d.width > 0 && d.height > 0) {
		Insets i = getInsets();
		d.width += i.left + i.right;
		d.height += i.top + i.bottom;
		return d;
	    }
	    return super.getMaximumSize();
	}

	public Insets getInsets() {
	    return new Insets(1,1,1,1);
	}
    
	public void dispose() {
	    div.dispose();
	    div = null;
	    app = null;
            try {
                ActionListener[] x = close.getActionListeners();
                int i=0;
                // This loop ends only when the array index runs out. The catch then clears the
                // fields, so the cleanup is in the catch block.
                while(true) {
                    close.removeActionListener(x[i++]);
                }
            }
            catch(Exception e) {
                close = null;
                name = null;
                removeAll();
                return;
            }
		}
    }

	private static class AppDivider extends JComponent
                                implements MouseListener, ActionListener,
					   MouseMotionListener
	{
		private Timer glowthread;
		private int minOpacity;
		private int maxOpacity;
	    	private int opacityStep;
		private int opacity;
		private boolean glowing, resizing;
		private Color pbgcol;

        private final SideBar sideBar;

		public AppDivider(SideBar sideBar) {
            this.sideBar = sideBar;
	    glowthread = null;
	    minOpacity = 32;
	    maxOpacity = 192; //75%~
	    opacityStep = 4;
	    opacity = minOpacity;
	    glowing = false;
	    resizing = false;

	    pbgcol = new Color(137,167,201);
	    // A 40 ms tick with a step of 4 fades in from 32 to 192 over 40 ticks, which is about 1.6
	    // seconds.
	    glowthread = new Timer(40, this);
	    addMouseListener(this);
	    addMouseMotionListener(this);
	}

	public void addResizeListener(MouseListener ml, 
			MouseMotionListener mml) 
	{
		addMouseListener(ml);
	    	addMouseMotionListener(mml);
	}

        public int getPreferredHeight() {
	    return sideBar.hgap;
	}
	
	public void mouseClicked(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseMoved(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {
	    resizing = false;
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	public void mouseDragged(MouseEvent e) {
	    resizing = true;
	}
	
	public void mouseEntered(MouseEvent e) {
	    glowing = true;
	    glowthread.start();
	    setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
	}

	public void mouseExited(MouseEvent e) {
	    // While a drag is in progress the pointer can leave the thin divider, so the glow and the
	    // resize cursor are kept until release.
	    if (resizing) {
		return;
	    }
	    glowing = false;
	    glowthread.stop();
	    opacity = minOpacity;
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    repaint();
	}
    
		public void dispose() {
	    try {
	        glowthread.stop();
	    }
	    catch (Exception ex) {
	    }
	    glowthread = null;	
	    
	    MouseListener[] mls = getMouseListeners();
	    try {
	        int mlsi = 0;
	        // As in AppContainer.dispose, the loop ends through the index exception. The inner
	        // catch then ends the method.
	        while (true) {
		    removeMouseListener(mls[mlsi++]);
	        }
	    }
	    catch (Exception ex) {
	        MouseMotionListener[] mmls = getMouseMotionListeners();
	        try {
		    int mmlsi = 0;
	            while (true) {
		        removeMouseMotionListener(mmls[mmlsi++]);
		    }
	        }
		catch (Exception exx) {
	            return;
	        }
	    }
	}

	public void actionPerformed(ActionEvent e) {
	    if (!glowing) {
		return;
	    }
	    opacity += opacityStep;
	    // Opacity is capped at maxOpacity, and the timer stops once the cap is reached, so it does
	    // not run while the divider is idle.
	    if (opacity > maxOpacity) {
		opacity = maxOpacity;
		glowthread.stop();
		return;
	    }
	    repaint();
	}

	public void paint(Graphics g) {
	    Dimension d = getSize();

	    Graphics2D g2d = (Graphics2D)g;
	    double mult = 1.0;
	    Color c = Color.white;
	    Color cTop = new Color ((int)(c.getRed() * mult),
				 (int)(c.getGreen() * mult),
				 (int)(c.getBlue() * mult), opacity);
	    Color cBot = new Color((int)(pbgcol.getRed() * mult),
				   (int)(pbgcol.getGreen() * mult),
				   (int)(pbgcol.getBlue() * mult), 0);
	    g2d.setPaint(new GradientPaint(0.0f, 0.0f, cBot, 
					   0.0f, d.height / 2, cTop,
					   true));
	    g.fillRect(0,0, d.width, d.height / 2);
	    
	    g2d.setPaint(new GradientPaint(0.0f, d.height / 2,
					   cTop, 0.0f, d.height - 1,
					   cBot, true));
	    g.fillRect(0, d.height / 2, 
		   d.width, 
		   d.height - d.height / 2);
	    g.setColor(new Color(0,0,0,opacity));
	    g.drawLine(0, d.height / 2, d.width - 1, d.height / 2);
	}
    }
}
