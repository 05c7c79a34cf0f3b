package ncase.query;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * InfoPanel. A panel with an expend-button
 * shaped like an arrow to provide a function
 * for expending or collapsing panels.
 * 
 * When clicking the expend button, every registered
 * {@link InfoPanelListener} is told the panel's new height.
 * 
 * @see InfoPanelListener
 */
public class InfoPanel extends JPanel implements MouseListener
{
	private static final long serialVersionUID = 200903091124L;

	/**
	 * Default color of title line.
	 */
	protected final static Color defTitleLineCr = new Color(178, 191, 222);
	/**
	 * Default color of title text.
	 */
	protected final static Color defTitleTextCr = new Color(0, 51, 153);

	/**
	 * Defaut font.
	 */
	protected static final Font defaultFt = new Font("Segoe UI", Font.PLAIN, 13);

	/**
	 * Backgroud color
	 */
	private Color bgColor = Color.WHITE;
	/**
	 * Line color in the title part.
	 */
	private Color titleLineCr = defTitleLineCr;
	/**
	 * Text color in the title part.
	 */
	private Color titleTextCr = defTitleTextCr;

	/**
	 * The panel's dimension.
	 */
	private Dimension dimension = null;
	/**
	 * Title font
	 */
	private static Font titleFt = defaultFt;
	/**
	 * The panel's title.
	 */
	private JLabel titleLabel = null;
	/**
	 * The button for expending a panel or collapsing a panel.
	 */
	private MiniButton miniButton = null;

	/**
	 * The listeners of the InfoPanel.
	 * only them in the list will receive the event.
	 */
	private Vector listeners = null;

	/**
	 * Starts expanded at 480x640; that size is kept in dimension even while collapsed.
	 */
	public InfoPanel(String aTitle)
	{
		this.setLayout(null);

		//title
		titleLabel = new JLabel(aTitle);
		titleLabel.setFont(getFontFor(aTitle));
		titleLabel.setOpaque(true);
		titleLabel.setBackground(bgColor);
		titleLabel.setForeground(titleTextCr);
		titleLabel.setHorizontalAlignment(JLabel.CENTER);
		add(titleLabel);

		//mini button
		miniButton = new MiniButton(this, true);
		miniButton.addMouseListener(this);
		add(miniButton);

		dimension = new Dimension(480, 640);
		setSize(dimension);
		setPreferredSize(dimension);
	}

	public void doLayout()
	{
		Dimension d = getSize();

		int w = titleLabel
				.getFontMetrics(titleLabel.getFont())
				.stringWidth(titleLabel.getText());
		// The title is only as wide as its text plus 10 px, so it covers the title line only
		// behind the text.
		titleLabel.setBounds(1, 1, w + 10, 23);

		miniButton.setLocation(d.width - 20, 5);
	}

	/**
	 * Gets the suitable font for a given string.
	 * 
	 * @param aTitle the string.
	 * @return Font.
	 */
	public static Font getFontFor(String aTitle)
	{
		Font ftt = titleFt;

		// canDisplayUpTo is -1 when every character is shown, so another font is looked up only
		// when some character cannot be.
		if (ftt.canDisplayUpTo(aTitle) >= 0)
		{
			ftt = NCaseUI.getCapableFont("DicomEditor.font", aTitle, titleFt);
		}

		return ftt;
	}

	public static Font getFontFor(String[] aTitle)
	{
		Font ftt = titleFt;

		for (int i = 0; i < aTitle.length; i++)
		{
			if (ftt.canDisplayUpTo(aTitle[i]) >= 0)
			{
				// Each lookup starts from the font chosen so far, so the result should cover every
				// string in the array.
				ftt = NCaseUI.getCapableFont("DicomEditor.font", aTitle[i], ftt);
			}
		}

		return ftt;
	}

	private void fireResizePanelEvent(int newHeight)
	{
		if (listeners != null)
		{
			for (int i = 0; i != listeners.size(); i++)
			{
				InfoPanelListener listener = (InfoPanelListener) listeners.get(i);
				listener.resizePanel(this, newHeight);
			}
		}
	}

	protected void paintComponent(Graphics g)
	{
		Dimension d = getSize();
		g.setColor(bgColor);
		
		//draw background
		g.fillRect(0, 0, d.width, d.height);
		//draw title line
		g.setColor(titleLineCr);
		// Stops 25 px short of the right edge to leave room for the 16 px button placed at width -
		// 20.
		g.drawLine(10, 12, d.width - 25, 12);
	}

	/**
	 * Set the panel's size.
	 */
	public void setSize(int width, int height)
	{
		// The superclass constructor can call setSize before these fields exist, hence the plain
		// path below.
		if (miniButton != null && dimension != null)
		{
			// Stores the full size even when collapsed, so expanding restores it.
			dimension.width = width;
			dimension.height = height;

			if (miniButton.expend)
			{
				super.setSize(dimension.width, dimension.height);
			}
			else
			{
				// Collapsed height is 25 px, just the title strip; listeners get the same value.
				super.setSize(dimension.width, 25);
			}

			//Change the mini button's location.
			miniButton.setLocation(dimension.width - 20, 5);
		}
		else// before initializing the two values.
		{
			super.setSize(width, height);
		}
	}

	public void setSize(Dimension d)
	{
		setSize(d.width, d.height);
	}

	/**
	 * Change the panel's color 
	 * including background color,title color and title line color.
	 * 
	 * @param aBgColor 		background color.
	 * @param aTitleTextCr 	title color.
	 * @param aTitleLineCr 	title line color.
	 */
	public void setColor(Color aBgColor, Color aTitleTextCr, Color aTitleLineCr)
	{
		bgColor = aBgColor == null ? Color.WHITE : aBgColor;
		titleTextCr = aTitleTextCr == null ? defTitleTextCr : aTitleTextCr;
		titleLineCr = aTitleLineCr == null ? defTitleLineCr : aTitleLineCr;
		titleLabel.setBackground(bgColor);
		titleLabel.setForeground(titleTextCr);//font color

		repaint();
	}

	/**
	 * Sets the background color, which is also applied
	 * to the title label.
	 * 
	 * Default background is white.
	 * 
	 * @param aBgColor
	 */
	public void setBackground(Color aBgColor)
	{
		bgColor = aBgColor == null ? Color.WHITE : aBgColor;
		if (titleLabel != null)
		{
			titleLabel.setBackground(bgColor);
		}
	}

	public void setTitleColor(Color aTitleTextCr, Color aTitleLineCr)
	{
		titleTextCr = aTitleTextCr == null ? defTitleTextCr : aTitleTextCr;
		titleLineCr = aTitleLineCr == null ? defTitleLineCr : aTitleLineCr;
		titleLabel.setForeground(titleTextCr);//font color

		repaint();
	}

	/**
	 * Sets the title text color and title font.
	 * @param aTitleTextCr
	 * @param tft
	 */
	public void setTitle(Color aTitleTextCr, Font tft)
	{
		titleTextCr = aTitleTextCr == null ? defTitleTextCr : aTitleTextCr;
		// titleFt is static, so this also changes the font every InfoPanel picks afterwards.
		titleFt = tft == null ? defaultFt : tft;
		titleLabel.setForeground(titleTextCr);//font color
		titleLabel.setFont(getFontFor(titleLabel.getText()));

		repaint();
	}

	public boolean addIPListener(InfoPanelListener listener)
	{
		if (listeners == null)
		{
			listeners = new Vector();
		}
		return listeners.add(listener);
	}

	public boolean removeIPListener(InfoPanelListener listener)
	{
		if (listeners == null)
		{
			return false;
		}
		return listeners.remove(listener);
	}

	public void expendPanel(boolean expend)
	{
		miniButton.expend = expend;
		setSize(dimension);

		if (miniButton.expend)
		{
			fireResizePanelEvent(dimension.height);
		}
		else
		{
			fireResizePanelEvent(25);
		}
	}

	public boolean isExpended()
	{
		return miniButton.expend;
	}

	// Listens the mouse events.
	public void mouseClicked(MouseEvent e)
	{
		if (e.getSource().equals(miniButton))
		{
			miniButton.setExpend();
			// Toggle first, then resize, so setSize sees the new state before listeners are told
			// the height.
			setSize(dimension);

			if (miniButton.expend)
			{
				fireResizePanelEvent(dimension.height);
			}
			else
			{
				fireResizePanelEvent(25);
			}
		}
	}

	public void mouseEntered(MouseEvent e)
	{
		if (e.getSource().equals(miniButton))
		{
			miniButton.setOver(true);
		}
	}

	public void mouseExited(MouseEvent e)
	{
		if (e.getSource().equals(miniButton))
		{
			miniButton.setOver(false);
		}
	}

	public void mousePressed(MouseEvent e)
	{
		// Do Nothing.
	}

	public void mouseReleased(MouseEvent e)
	{
		// Do Nothing.		
	}

	private static class MiniButton extends JLabel
	{
		private static final long serialVersionUID = 200903091124L;

		/**
		 * populate the mini button.
		 * @param aPanel	the InfoPanel.
		 * @param aExpend	whether the panel is expended.
		 */
		private MiniButton(InfoPanel aPanel, boolean aExpend)
		{
			parent = aPanel;
			// Polyline points for a 16x16 button; up and down reuse xPoints with mirrored y
			// values.
			xPoints = new int[]{5, 7, 8, 10};
			downY = new int[]{6, 9, 9, 6};
			upY = new int[]{9, 6, 6, 9};
			over = false;
			expend = false;
			setSize(16, 16);
			setLayout(null);

			expend = aExpend;
		}

		private void paintArrowUp(Graphics2D g2)
		{
			Stroke ostroke = g2.getStroke();
			g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.setColor(parent.titleTextCr);
			g2.drawPolyline(xPoints, upY, xPoints.length);
			g2.setStroke(ostroke);
		}

		private void paintArrowDown(Graphics2D g2)
		{
			Stroke ostroke = g2.getStroke();
			g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.setColor(parent.titleTextCr);
			g2.drawPolyline(xPoints, downY, xPoints.length);
			g2.setStroke(ostroke);
		}

		private void paintCircle(Graphics2D g2)
		{
			g2.setColor(parent.titleLineCr);
			g2.drawArc(0, 0, 15, 15, 0, 360);
		}

		private void setOver(boolean aOver)
		{
			over = aOver;
			repaint();
		}

		private void setExpend()
		{
			expend = !expend;
			repaint();
		}

		protected void paintComponent(Graphics g)
		{
			g.setColor(parent.bgColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			//paint "V" or "^"
			if (expend)
			{
				paintArrowUp(g2);
			}
			else
			{
				paintArrowDown(g2);
			}

			//paint circle
			if (over)
			{
				paintCircle(g2);
			}
		}

		/**
		 * Locking method.
		 * @see JLabel#setText(String)
		 */
		public void setText(String text)
		{
			return;
		}

		/**
		 * Locking method.
		 * @see JLabel#setIcon(Icon)
		 */
		public void setIcon(Icon s)
		{
			return;
		}

		//shows whether grab mouse.
		private boolean over = false;
		//whether the panel is in full mode.
		private boolean expend = false;

		//points of "V"(down)
		private final int[] downY;
		//points of "^"(up)
		private final int[] upY;
		//only one for x coordinate.
		private final int[] xPoints;

		//the panel which contains this label
		private final InfoPanel parent;
	}

}
