/*
 * A resizable placeholder box that shows its id and its current size as text and, once setImage is
 * called, an image scaled to the box. Unlike ComImage it never moves. mousePressed arms a resize
 * only on the border bands, mouseDragged does nothing, and mouseReleased applies the whole resize
 * at once from the press and release points. The box is identified by an id or anchored by a
 * document Position, and getters expose its size, location and offset, several of them also as
 * strings.
 */
package com.lt.gui;

import com.lt.DataBag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.text.Position;

public class ComReplaceImage extends JLabel implements MouseListener, MouseMotionListener
{
	private static final long serialVersionUID = 20080901111423L;
	private boolean mouseOver = false;
	/**
	 * imageWidth/Height are the image's own size and stay 0 until setImage is called.
	 */
	private double scaleX = 1.0d, scaleY = 1.0d, imageWidth = 0.0d, imageHeight = 0.0d;
	private int locationX = -1, locationY = -1;
	private BufferedImage originalImage = null, displayImage = null;
	private Dimension dimension = null;
	private Position position = null;
	private String id = null;
	
	/**
	 * resizingX/Y are 0 for none, 1 for left or top and 2 for right or bottom; pressX/Y is the
	 * press point.
	 */
	private int resizingX = 0, resizingY = 0, pressX = 0, pressY = 0;

	public ComReplaceImage(String id, int criWidth, int criHeight)
	{
		this.id = id;
		dimension = new Dimension(criWidth, criHeight);
		this.setSize(dimension);
		this.setPreferredSize(dimension);
		this.setMaximumSize(dimension);
		this.setMinimumSize(dimension);
		this.setLayout(null);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
	}
	
	public ComReplaceImage(String id, int locationX, int locationY, int criWidth, int criHeight)
	{
		this.id = id;
		dimension = new Dimension(criWidth, criHeight);
		this.setSize(dimension);
		this.setPreferredSize(dimension);
		this.setMaximumSize(dimension);
		this.setMinimumSize(dimension);
		this.setLayout(null);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		// Goes through the overridden setLocation so that locationX/Y are recorded as well.
		this.setLocation(locationX, locationY);
	}
	
	public ComReplaceImage(Position p, int locationX, int locationY, int criWidth, int criHeight)
	{
		dimension = new Dimension(criWidth, criHeight);
		this.setSize(dimension);
		this.setPreferredSize(dimension);
		this.setMaximumSize(dimension);
		this.setMinimumSize(dimension);
		this.setLayout(null);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.setLocation(locationX, locationY);
		position = p;
	}
	
	private void getScaleImage()
	{
		// Ratios of box size to image size; a 400 x 300 image in a 200 x 150 box gives 0.5 for
		// both. An exact 1:1 fit reuses the original image, and any other ratio gets a new image
		// from DataBag.reduceImage.
		scaleX = (double)dimension.width / imageWidth;
		scaleY = (double)dimension.height / imageHeight;
		if (scaleX == 1.0d && scaleY == 1.0d) displayImage = originalImage;
		else displayImage = DataBag.reduceImage(originalImage, scaleX, scaleY);
	}
	
	private void setMouseOver(Graphics2D g2d)
	{
		g2d.setColor(Color.darkGray);
		g2d.drawRect(0, 0, dimension.width-1, dimension.height-1);
		g2d.fillRect(0, 0, 10, 10);
		g2d.fillRect(0, dimension.height-11, 10, 10);
		g2d.fillRect(dimension.width-11, 0, 10, 10);
		g2d.fillRect(dimension.width-11, dimension.height-11, 10, 10);
	}
	
	private BufferedImage createBufferedImage(Image image)
	{
	    if (image instanceof BufferedImage) return (BufferedImage) image;
	    BufferedImage buffImg = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2d = buffImg.createGraphics();
	    g2d.drawImage(image, 0, 0, null);
	    g2d.dispose();
	    return buffImg;
	}
	
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g2d.setColor(Color.gray);
		g2d.drawRect(0, 0, dimension.width-1, dimension.height-1);
		
		// The constructor taking a Position leaves id null; such a box shows only its size.
		if (id != null) g2d.drawString(id, 20, 20);
		g2d.drawString(new StringBuffer().append(dimension.width).append(" x ").append(dimension.height).toString(), 20, 35);
		
		// The image is drawn after the labels and covers them where they overlap; the hover frame
		// is drawn last.
		if (displayImage != null) g2d.drawImage(displayImage, 0, 0, null);
		if (mouseOver) this.setMouseOver(g2d);
	}
	
	public void setPosition(Position pos) { position = pos; }
	/**
	 * Both overloads record the image's size before rescaling it to the current box.
	 */
	public void setImage(BufferedImage img) { originalImage = img; imageWidth = originalImage.getWidth(); imageHeight = originalImage.getHeight(); this.getScaleImage(); }
	public void setImage(Image img) { originalImage = this.createBufferedImage(img); imageWidth = originalImage.getWidth(); imageHeight = originalImage.getHeight(); this.getScaleImage(); }
	public void getDisplayImage() { this.getScaleImage(); }
	
	public void setLocation(int x, int y)
	{
		locationX = x;
		locationY = y;
		super.setLocation(locationX, locationY);
	}
	
	public void setImageSize(int width, int height)
	{
		// Replaces dimension with a new object but does not rescale the image; that happens in
		// setImage, getDisplayImage or on the next edge release.
		dimension = new Dimension(width, height);
		this.setSize(dimension);
		this.setPreferredSize(dimension);
		this.setMaximumSize(dimension);
		this.setMinimumSize(dimension);
		this.setLayout(null);
	}
	
	/**
	 * Needs a Position from the constructor or from setPosition first.
	 */
	public int getPosition() { return position.getOffset(); }
	public int getLocationX() { return locationX; }
	public int getLocationY() { return locationY; }
	public int getCriWidth() { return dimension.width; }
	public int getCriHeight() { return dimension.height; }
	public String getPositionStr() { return new StringBuffer().append("").append(position.getOffset()).toString(); }
	public String getLocationXStr() { return new StringBuffer().append("").append(locationX).toString(); }
	public String getLocationYStr() { return new StringBuffer().append("").append(locationY).toString(); }
	public String getCiWidthStr() { return new StringBuffer().append("").append(dimension.width).toString(); }
	public String getCiHeightStr() { return new StringBuffer().append("").append(dimension.height).toString(); }
	public String getID() { return id; }

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
		mouseOver = true;
	}

	public void mouseExited(MouseEvent e)
	{
		mouseOver = false;
	}

	public void mousePressed(MouseEvent e)
	{
		int x = e.getX(), y = e.getY();
		// A press in the interior returns at once, so no resize is armed.
		if (x > 5 && y > 5 && x < dimension.width-6 && y < dimension.height-6) return;
		resizingX = x <= 5 ? 1 : x >= (dimension.width - 6) ? 2 : 0;
		resizingY = y <= 5 ? 1 : y >= (dimension.height - 6) ? 2 : 0;
		pressX = e.getX();
		pressY = e.getY();
	}

	public void mouseReleased(MouseEvent e)
	{
		if (resizingX > 0 || resizingY > 0)
		{
			int x = e.getX(), y = e.getY();
			// On a left or top edge the press and release coordinates are negated, so that dragging
			// outward grows the box. Only a grabbed edge changes the box's size.
			x = resizingX == 1 ? -x : x;
			y = resizingY == 1 ? -y : y;
			// A left-edge press at x 3 released at x -17 gives x 17 and dx = 17 - (-3) = 20, so
			// the width grows by 20; a right-edge press at 97 released at 117 also gives 20.
			int dx = x - (resizingX == 1 ? -pressX : pressX), dy = y - (resizingY == 1 ? -pressY : pressY);
			if (resizingX > 0) dimension.width += dx; 
			if (resizingY > 0) dimension.height += dy;
			this.setSize(dimension.width, dimension.height);
			// The image is rescaled only if one is already shown.
			if (displayImage != null) this.getScaleImage();
			this.repaint();
		}
		resizingX = 0;
		resizingY = 0;
	}

	public void mouseMoved(MouseEvent e)
	{
		int x = e.getX(), y = e.getY();
		// These are the same bands as in mousePressed; here the cursor only changes the pointer's
		// look, because mouseReleased uses resizingX/Y.
		if (x <= 5)
		{
			if (y <= 5) this.setCursor(DataBag.NWRC);
			else if (y >= dimension.height - 6) this.setCursor(DataBag.SWRC);
			else this.setCursor(DataBag.WRC);
		}
		else if (x >= dimension.width - 6)
		{
			if (y <= 5) this.setCursor(DataBag.NERC);
			else if (y >= dimension.height - 6) this.setCursor(DataBag.SERC);
			else this.setCursor(DataBag.ERC);
		}
		else if (y <= 5)
		{
			this.setCursor(DataBag.NRC);
		}
		else if (y >= dimension.height - 6)
		{
			this.setCursor(DataBag.SRC);
		}
		else this.setCursor(DataBag.HAND);
	}

	/**
	 * The size changes only on release, so nothing is redrawn during a drag.
	 */
	public void mouseDragged(MouseEvent e)
	{
	}
}
