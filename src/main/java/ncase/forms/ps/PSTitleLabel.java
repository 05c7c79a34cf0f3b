/*
 * A clickable title label: a centered bold child JLabel shows the text, and paintComponent fills a
 * rounded rectangle whose color follows the enabled, pressed and hovered flags. The mouse handlers
 * set the hover flag and repaint. A release on an enabled label calls each registered
 * PSTitleLabelListener, first with updatePanelMenu and then with refreshPanel. Callers set the
 * pressed flag and text color through updateLabel, and setLabelEnable switches the behavior off.
 */
package ncase.forms.ps;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JLabel;

public class PSTitleLabel extends JLabel implements MouseListener
{
	private static final long serialVersionUID = 20080707103809L;
	private static Color CR_TIT_TEXT = Color.WHITE;
	private static Cursor CU_HAND = new Cursor(java.awt.Cursor.HAND_CURSOR);
	private static Font FT_12 = new Font("Arail",Font.BOLD,12);
	
	private boolean overed  = false;
	private boolean pressed = false;
	private boolean enable  = true;	
	private Color    bgColor   = null;
	/**
	 * Fill area for the background, kept 2 pixels shorter than the label, so a 100x30 label gets a
	 * 100x28 fill; setLabelSize keeps that offset.
	 */
	private Dimension dimension = null;
	private JLabel    titleLab  = null;
	/**
	 * Created on the first addLabelListener call, so null means no listener was ever added.
	 */
	private Vector listeners = null;
	
	public PSTitleLabel(String title, int width, int height)
	{
		super();
		//Label-Setting
		dimension = new Dimension(width, height-2);
		this.setSize(width,height);
		this.setLayout(null);
		
		//Title
		titleLab = new JLabel(title);
		titleLab.setSize(width, height);
		titleLab.setHorizontalAlignment(javax.swing.JLabel.CENTER);
		titleLab.setFont(FT_12);
		titleLab.setForeground(CR_TIT_TEXT);
		titleLab.setLocation(0,0);
		// Index 0 puts the title on top of the other children, and the null layout keeps the size
		// and location set above.
		this.add(titleLab,0);
		
		//Set-Mouse
		this.setCursor(CU_HAND);
		this.addMouseListener(this);	
	}
	
	public PSTitleLabel(String title, Color bg, int width, int height)
	{
		this(title, width, height);
		this.bgColor = bg;
	}
	
	private void fireMenuUpdateEvent()
	{
		// Listeners are called in the order they were added; one added twice is called twice,
		// because the Vector accepts duplicates.
		if(listeners != null)
		for(int i = 0; i < listeners.size(); i++)
		{
			((PSTitleLabelListener)listeners.get(i)).updatePanelMenu(this);	
		}
	}
	
	private void fireRefreshEvent()
	{
		if(listeners != null)
		for(int i = 0; i < listeners.size(); i++)
		{
			((PSTitleLabelListener)listeners.get(i)).refreshPanel(this);	
		}
	}
	
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2D = (Graphics2D)g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Pressed wins over hover, and hover wins over the plain background; with no bgColor and
		// neither flag set, nothing is filled. When the label is disabled, only bgColor is used.
		if(enable)
		{
			if(pressed )
			{
				g2D.setColor(Color.WHITE);
				g2D.fillRoundRect(0,0,dimension.width,dimension.height,20,20);
			}
			else if(overed )
			{
				g2D.setColor(Color.LIGHT_GRAY);
				g2D.fillRoundRect(0,0,dimension.width,dimension.height,20,20);
			}
			else if(bgColor != null)
			{
				g2D.setColor(bgColor);
				g2D.fillRoundRect(0,0,dimension.width,dimension.height,20,20);
			}	
		}
		else if(bgColor != null)
		{
			g2D.setColor(bgColor);
			g2D.fillRoundRect(0,0,dimension.width,dimension.height,20,20);
		}
	}

	public boolean addLabelListener(PSTitleLabelListener listener)
	{
		if(listeners == null) listeners = new Vector();
		// Vector.add returns true on every call, so this method does too.
		return listeners.add(listener);
	}
	
	public boolean removeLabelListener(PSTitleLabelListener listener)
	{
		// Returns false when no listener was ever added; otherwise removes the first matching
		// entry.
		if(listeners == null) return false;
		return listeners.remove(listener);
	}

	public void setLabelSize(int width, int height)
	{
		dimension.width = width;
		dimension.height= height-2;
		this.setSize(width,height);
		titleLab.setSize(width, height);
	}
	
	
	/**
	 * Only sets the state; the pressed look appears on the next repaint of this label.
	 */
	public void updateLabel(boolean pressed, Color fColor)
	{
		this.pressed   = pressed;
		titleLab.setForeground(fColor);
	}
	
	
	public void setLabelEnable(boolean enable)
	{
		this.enable = enable;
		this.setCursor(this.enable ? CU_HAND : null);
		// Disabling also clears the pressed look and resets the text to white; the hover flag is
		// left as it was.
		if(!this.enable) updateLabel(false,CR_TIT_TEXT);
		this.repaint();
	}
	
	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e)
	{
	}

	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e)
	{
		if(e.getSource().equals(this) && this.enable)
		{
			this.overed = true;
		}
		this.repaint();
	}

	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e)
	{
		if(e.getSource().equals(this) && this.enable)
		{
			this.overed = false;
		}
		this.repaint();
	}

	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e)
	{

	}

	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e)
	{
		// All listeners get updatePanelMenu before any gets refreshPanel; a disabled label
		// notifies none.
		if(e.getSource().equals(this) && this.enable)
		{
			this.fireMenuUpdateEvent();
		}
		if(this.enable) this.fireRefreshEvent();
	}
}
