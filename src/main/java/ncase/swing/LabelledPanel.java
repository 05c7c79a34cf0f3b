/*
 * Draws a filled, bordered rounded box whose top edge runs through the middle of a title bubble,
 * and the bubble holds a translated string, a small component, or both. getInsets reserves the
 * bubble's height at the top, and paint draws the box, the bubble and the title, then the children
 * over them. Colour setters repaint. When a title component comes with a listener, a press inside
 * its square fires an ActionEvent carrying the stored command.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

import ncase.util.NCaseUI;

public class LabelledPanel
	extends JPanel
	implements MouseListener
{
	protected String title;
	/**
	 * A null bgColor or borderColor skips that shape, and disabledColor is the title colour at
	 * alpha 128, used while the panel is disabled.
	 */
	protected Color borderColor, bgColor, bubbleColor, titleColor, disabledColor;
	/**
	 * Gap in pixels around the box and above the bubble, and part of each inset.
	 */
	protected int margin;
	/**
	 * The component is painted inside the bubble, and the listener and command are used only by
	 * mousePressed.
	 */
	protected Component titleComponent;
	protected ActionListener componentListener;
	protected String componentCmd;

	public LabelledPanel()	{ this(null, null); }
	public LabelledPanel(String title)	{ this(null, title); }
	public LabelledPanel(Component titleComponent, String title)
	{
		this.title = title;
		this.titleComponent = titleComponent;

		margin = 2;
		bgColor = Color.white;
		titleColor = Color.white;
		disabledColor = new Color(255,255,255, 128);
		borderColor = Color.gray;
		bubbleColor = Color.gray;
		
		setLayout(null);
		setBorder(null);
		setOpaque(false);
	}

	// set the title text and the font used to display it, or a component for the title
	public void setTitle(String title)	{ this.title = title; repaint(); }
	/**
	 * The component font sets both the title text and, through getInsets, the top inset.
	 */
	public void setTitleFont(Font font)	{ setFont(font); }
	public String getTitle()   { return title; }

	public void setTitleComponent(Component titleComponent)	{ setTitleComponent(titleComponent, null, null); }
	/**
	 * The mouse listener is added only when a listener is given, and mousePressed returns early if
	 * the component or the listener is null.
	 */
	public void setTitleComponent(Component titleComponent, String actionCmd, ActionListener listener)
	{
		this.titleComponent = titleComponent;
		componentCmd = actionCmd; componentListener = listener;
		repaint();
		if (listener != null)
			addMouseListener(this);
	}

	// does nothing
	public void setFormFont(Font font)
	{
	}

	public void paint(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		Dimension dim = getSize();
		Font font = getFont();

		String disptitle = null;
		if(title!=null) disptitle = NCaseUI.getTranslation(title);
		// canDisplayUpTo returns -1 when the font can render the whole string, so a non-negative
		// result asks NCaseUI for a font able to show the text.
		if((disptitle!=null) && (font.canDisplayUpTo(disptitle)>=0))
			font = NCaseUI.getCapableFont("LabelledPanel.font", disptitle, font);
		
		// antialiased drawing
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(font);

		FontMetrics fontMetrics = g.getFontMetrics();
		// bubHeight is the font height for text, else the component's preferred height, else zero.
		int bubWidth = 0, bubHeight = 0;
		if (disptitle != null)
			bubHeight = fontMetrics.getHeight();
		else if (titleComponent != null)
			bubHeight = titleComponent.getPreferredSize().height;

		 // maybe fill backgroud color
		if(isOpaque())
		{
			Color background = getBackground();
			if(background!=null)
			{
				g.setColor(background);
				g.fillRect(0, 0, dim.width, dim.height);
			}
		}

		// fill background area for the labelled panel itself
		Insets insets = getInsets();
		if(bgColor!=null)
		{
			g.setColor(bgColor);
			// The box top sits at the bubble's middle. For example, inset top 20, bubble 16 and
			// margin 2 give y = 20 - (8 + 2) = 10 and height = dim.height - 14.
			g.fillRoundRect(margin, insets.top - (bubHeight/2 + margin), dim.width-margin*2, 
				dim.height - (insets.top-bubHeight/2 + margin), 10,10);
		}

		// maybe draw border?
		if(borderColor!=null)
		{
			g.setColor(borderColor);
			g.drawRoundRect(margin, insets.top - (bubHeight/2 + margin), dim.width-margin*2, 
				dim.height - (insets.top-bubHeight/2 + margin), 10,10);
		}

		// draw the bubble for the title
		if ((disptitle != null) || (titleComponent != null))
		{
			// The bubble starts at x 20 with 20 px of padding, and a component adds a square
			// bubHeight wide. For example, text 60 wide and a 16 px bubble give 96.
			bubWidth = 20;
			if (disptitle != null)
				bubWidth += fontMetrics.stringWidth(disptitle);
			if (titleComponent != null)
				bubWidth += bubHeight;
			g.setColor(bubbleColor);
			g.fillRoundRect(20, margin, bubWidth, bubHeight, 15, 15);
		}

		// Content starts 10 px inside the bubble, and a component pushes the text right by
		// bubHeight.
		int center = 30;

		if (titleComponent != null)
		{
			// paint the title component into its own clipped graphics context inside the bubble
			Graphics gc = graphics.create(center, margin, bubHeight-2, bubHeight-2);
			// The component is sized and painted straight into a child Graphics clipped to that
			// square, which is disposed afterwards.
			titleComponent.setSize(bubHeight-2, bubHeight-2);
			titleComponent.doLayout();
			titleComponent.paint(gc);
			gc.dispose();

			center += bubHeight;
		}

		if (disptitle != null)
		{
			// draw title string in titlecolour
			if (isEnabled())
				g.setColor(titleColor);
			else
				g.setColor(disabledColor);
			// A baseline at margin plus ascent aligns the text's top with the bubble's top.
			g.drawString(disptitle, center, margin + fontMetrics.getAscent());
		}

		// Children are painted last, so they appear over the box and the bubble.
		super.paint(graphics);
	}

	public void setBorderColor(Color borderColor)
	{
		this.borderColor = borderColor;
		repaint();
	}
	public void setTitleBgColor(Color bubbleColor)	{ this.bubbleColor = bubbleColor; repaint(); }
	public void setTitleColor(Color titleColor)
	{
		this.titleColor = titleColor;
		disabledColor = new Color(titleColor.getRed(), titleColor.getGreen(), titleColor.getBlue(), 128);
		repaint();
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		repaint();
	}

	public void setBgColor(Color bgColor)	{ this.bgColor = bgColor; repaint(); }
	public Color getBgColor()	{ return bgColor; }

	/**
	 * Top inset is 2 + font height + 2 with a title, else 2 + margin + 2, so margin 2 gives 6. The
	 * other sides are margin + 4.
	 */
	public Insets getInsets()
	{
		// the padding
		int top = 2;

		// leave room for the bubble
		if (title != null)
		 	top += getFontMetrics(getFont()).getHeight() + 2;
		else
			top += margin + 2;

		return new Insets(top, margin + 4, margin + 4, margin + 4);
	}

	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	public void mouseClicked(MouseEvent e) { }
	public void mouseReleased(MouseEvent e) { }
	public void mousePressed(MouseEvent e)
	{
		if ((titleComponent == null) || (componentListener == null)) return;
		// The hit square is the component's preferred height wide, at x 30 like paint.
		if (getTitleComponentBounds().contains(e.getX(), e.getY()))
			componentListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, componentCmd));
	}

	protected Rectangle getTitleComponentBounds()
	{
		int width = titleComponent.getPreferredSize().height;
		return new Rectangle(30, margin, width, width);
	}
}
