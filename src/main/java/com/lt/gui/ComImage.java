/*
 * Shows an image in an editor. It decodes a picture from a file or from raw bytes, keeps those
 * bytes for saving, and paints the picture stretched to the size held in dimension. The user can
 * move it (only after setLocation has given it real coordinates), resize it from any edge or
 * corner, or delete it from a right-click popup. mouseMoved picks the resize cursor, mousePressed
 * records the press point and starting size, mouseDragged uses that cursor and starting size to
 * compute the new size, and mouseReleased clears the drag state. Getters expose the bytes, size,
 * location and document offset, several of them also as strings.
 */
package com.lt.gui;

import com.lt.DataBag;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.Position;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

public class ComImage extends JLabel implements MouseListener, MouseMotionListener, ActionListener
{
	/**
	 * inLine stays true until setLocation receives two coordinates other than -1, and while it is
	 * true dragging never moves the component. move is set by a press in the interior and cleared
	 * on release.
	 */
	private boolean inLine = true, mouseOver = false, move = false;
	/**
	 * The unchanged file or caller bytes, so getCiByteString returns the original encoding rather
	 * than the scaled picture.
	 */
	private byte[] imgByte = null;
	private double scaleX = 1d, scaleY = 1d;
	/**
	 * resizingX/Y are 0 for none, 1 for the left or top band and 2 for the right or bottom band.
	 * locationX/Y of -1 means no position was given. actionWidth/Height hold the size at press
	 * time and are -1 outside a drag.
	 */
	private int resizingX = 0, resizingY = 0, pressX = 0, pressY = 0, locationX = -1, locationY = -1, actionWidth = -1, actionHeight = -1;
	private BufferedImage originalImage = null;
	/**
	 * Current displayed size. Drags change this object in place, and after setImageSize it is the
	 * caller's own Dimension.
	 */
	private Dimension dimension = null;
	private Position position = null;

	public ComImage(File imgFile)
	{
		// A null file leaves the component empty, with no image, no size and no listeners.
		if (imgFile == null) return;
		try
		{
			FileInputStream in = new FileInputStream(imgFile);
			imgByte = new byte[in.available()];
			in.read(imgByte);
			in.close();
			originalImage = ImageIO.read(imgFile);
			if (originalImage == null) throw new IOException("Unsupported image format: " + imgFile);
			int w = originalImage.getWidth();
			int h = originalImage.getHeight();
			// Halves both sides together until the width is at most 795 and the height at most
			// 1253, which keeps the aspect ratio; 2000 x 1000 becomes 1000 x 500 and then 500 x
			// 250.
			while (w > 795 || h > 1253) { w/=2; h/=2; }
			// Must run before the three size setters below, because they read dimension.
			this.setImageSize(w, h);
			this.setPreferredSize(dimension);
			this.setMaximumSize(dimension);
			this.setMinimumSize(dimension);
			this.setLayout(null);
			this.addMouseListener(this);
			this.addMouseMotionListener(this);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public ComImage(File imgFile, int criWidth, int criHeight)
	{
		if (imgFile == null) return;
		try
		{
			FileInputStream in = new FileInputStream(imgFile);
			imgByte = new byte[in.available()];
			in.read(imgByte);
			in.close();
			originalImage = ImageIO.read(imgFile);
			dimension = new Dimension(criWidth, criHeight);
			this.setSize(dimension);
			this.setPreferredSize(dimension);
			this.setMaximumSize(dimension);
			this.setMinimumSize(dimension);
			this.setLayout(null);
			this.addMouseListener(this);
			this.addMouseMotionListener(this);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public ComImage(byte[] imgByte, Position pos, int locationX, int locationY, int criWidth, int criHeight)
	{
		// Unlike the file constructors, this stores locationX/Y directly without calling
		// setLocation, so inLine stays true and dragging cannot move the image until setLocation
		// is called.
		if (imgByte == null) return;
		this.imgByte = imgByte;
		// ImageIcon loads the image fully, so the copy into a BufferedImage can read its width and
		// height.
		originalImage = this.createBufferedImage(new ImageIcon(this.imgByte).getImage());
		position = pos;
		this.locationX = locationX;
		this.locationY = locationY;
		dimension = new Dimension(criWidth, criHeight);
		this.setSize(dimension);
		this.setPreferredSize(dimension);
		this.setMaximumSize(dimension);
		this.setMinimumSize(dimension);
		this.setLayout(null);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
	}
	
	public ComImage(byte[] imgByte, int locationX, int locationY, int criWidth, int criHeight)
	{
		if (imgByte == null) return;
		this.imgByte = imgByte;
		originalImage = this.createBufferedImage(new ImageIcon(this.imgByte).getImage());
		this.locationX = locationX;
		this.locationY = locationY;
		dimension = new Dimension(criWidth, criHeight);
		this.setSize(dimension);
		this.setPreferredSize(dimension);
		this.setMaximumSize(dimension);
		this.setMinimumSize(dimension);
		this.setLayout(null);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
	}
	
	private BufferedImage createBufferedImage(Image image)
	{
	    // A BufferedImage is returned as it is; any other image is drawn once into a new ARGB
	    // image of the same size.
	    if (image instanceof BufferedImage) return (BufferedImage) image;
	    BufferedImage buffImg = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2d = buffImg.createGraphics();
	    g2d.drawImage(image, 0, 0, null);
	    g2d.dispose();
	    return buffImg;
	}
	
	private double[] getScaleImage()
	{
		// Ratios of target size to image size; for a 400 x 200 image shown at 200 x 100, both are
		// 0.5.
		scaleX = (double)dimension.width / (double)originalImage.getWidth();
		scaleY = (double)dimension.height / (double)originalImage.getHeight();
		return new double[] { scaleX, scaleY };
	}
	
	private void setMouseOver(Graphics g2d)
	{
		g2d.setColor(Color.darkGray);
		// A border plus four 10 x 10 corner squares that mark where a resize can be grabbed.
		g2d.drawRect(0, 0, dimension.width-1, dimension.height-1);
		g2d.fillRect(0, 0, 10, 10);
		g2d.fillRect(0, dimension.height-11, 10, 10);
		g2d.fillRect(dimension.width-11, 0, 10, 10);
		g2d.fillRect(dimension.width-11, dimension.height-11, 10, 10);
	}
	
	public void paint(Graphics g)
	{
		if (g instanceof Graphics2D)
		{
			final Graphics2D g2d = (Graphics2D)g;
			final RenderingHints qualityHints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			qualityHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			qualityHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			qualityHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			qualityHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
			g2d.setRenderingHints(qualityHints);
		}
		if (originalImage != null)
		{
			double[] scaleImage = this.getScaleImage();
			// Multiplying by the scale gives back dimension, apart from truncation, so the image
			// fills the current size.
			g.drawImage(originalImage, 0, 0, (int)(originalImage.getWidth()*scaleImage[0]), (int)(originalImage.getHeight()*scaleImage[1]), null);
		}
		// The hover frame is painted last so that it lies on top of the image.
		if (mouseOver) this.setMouseOver(g);
	}
	
	public void setLocation(int x, int y)
	{
		locationX = x;
		locationY = y;
		super.setLocation(locationX, locationY);
		// If either coordinate is -1, inLine is left unchanged; nothing ever sets it back to true.
		if (locationX != -1 && locationY != -1) inLine = false; 
	}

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
		// A right click only opens the popup; it starts neither a move nor a resize.
		if (SwingUtilities.isRightMouseButton(e))
		{
			JPopupMenu popup = new JPopupMenu(NCaseUI.getTranslation("Image Options"));
			Thumbnail contimg = new Thumbnail(NCaseUI.getIcon("trash.gif"));
			contimg.setPreferredSize(new Dimension(24, 24));
			JMenuItem menuitem = new JMenuItem(NCaseUI.getTranslation("Delete"), contimg);
			// actionPerformed does not check this command, so any action event that reaches it
			// deletes the image.
			menuitem.setActionCommand("delimage");
			menuitem.addActionListener(this);
			popup.add(menuitem);
			popup.show(this, x, y);
			return;
		}
		// For an image 100 wide, presses at x 6 to 93 count as interior and start a move.
		if (x > 5 && y > 5 && x < dimension.width-6 && y < dimension.height-6) move = true;
		else
		{
			// A press on the border records the side: 1 for 5 or less, 2 for width-6 or more, 0
			// otherwise; a corner sets both values.
			resizingX = x <= 5 ? 1 : x >= (dimension.width - 6) ? 2 : 0;
			resizingY = y <= 5 ? 1 : y >= (dimension.height - 6) ? 2 : 0;
		}
		pressX = e.getX();
		pressY = e.getY();
		// The size at press time is the base for the north and west formulas and for the aspect
		// ratio in mouseDragged.
		actionWidth = dimension.width;
		actionHeight = dimension.height;
	}

	public void mouseReleased(MouseEvent e)
	{
		resizingX = 0;
		resizingY = 0;
		actionWidth = -1;
		actionHeight = -1;
		move = false;
	}

	public void mouseMoved(MouseEvent e)
	{
		int x = e.getX(), y = e.getY();
		// These are the same bands as in mousePressed, and corners are tested first. The cursor
		// chosen here later selects the resize formula in mouseDragged.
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

	public void mouseDragged(MouseEvent e)
	{
		if (!inLine && move)
		{
			Point pos = this.getLocation();
			// Adding the offset from the press point keeps that point under the mouse; with
			// location (50,40), a press at (10,10) and the mouse at (14,13), the new location is
			// (54,43).
			int locX = e.getX() - pressX + pos.x;
			int locY = e.getY() - pressY + pos.y;
			this.setLocation(locX, locY);
		}
		else if (!move)
		{
			// modifiers 17: left button dragged with shift held, keeps the aspect ratio
			boolean shiftPressed = (e.getModifiers() == 17) ? true : false;
			// Nothing happens unless the press was on a border band. The branch is then chosen by
			// the current cursor, not by resizingX/Y.
			if (resizingX > 0 || resizingY > 0)
			{
				Cursor cur = this.getCursor();
				if (cur.equals(DataBag.NERC))
				{
					if (!shiftPressed)
					{
						dimension.width = e.getX();
						// The north height is the starting height minus the mouse y, so dragging
						// above the top, where y is negative, increases it.
						dimension.height = actionHeight - e.getY();
					}
					else
					{
						int currentX = e.getX();
						int currentY = actionHeight - e.getY();
						if (currentX > currentY)
						{
							dimension.width = currentX;
							// With shift, the larger candidate drives and the other side follows
							// the starting aspect ratio, using integer division.
							dimension.height = currentX * actionHeight / actionWidth;
						}
						else
						{
							dimension.width = currentY * actionWidth / actionHeight;
							dimension.height = currentY;
						}
					}
					this.setSize(dimension.width, dimension.height);
				}
				else if (cur.equals(DataBag.NWRC))
				{
					if (!shiftPressed)
					{
						dimension.width = actionWidth - e.getX();
						dimension.height = actionHeight - e.getY();
					}
					else
					{
						int currentX = actionWidth - e.getX();
						int currentY = actionHeight - e.getY();
						if (currentX > currentY)
						{
							dimension.width = currentX;
							dimension.height = currentX * actionHeight / actionWidth;
						}
						else
						{
							dimension.width = currentY * actionWidth / actionHeight;
							dimension.height = currentY;
						}
					}
					this.setSize(dimension.width, dimension.height);
				}
				else if (cur.equals(DataBag.SERC))
				{
					if (!shiftPressed)
					{
						dimension.width = e.getX();
						dimension.height = e.getY();
					}
					else
					{
						int currentX = e.getX();
						int currentY = e.getY();
						if (currentX > currentY)
						{
							dimension.width = currentX;
							// Starting at 200 x 100 and dragged to (150, 60): 150 > 60, so the
							// width is 150 and the height 150*100/200 = 75.
							dimension.height = currentX * actionHeight / actionWidth;
						}
						else
						{
							dimension.width = currentY * actionWidth / actionHeight;
							dimension.height = currentY;
						}
					}
					this.setSize(dimension.width, dimension.height);
				}
				else if (cur.equals(DataBag.SWRC))
				{
					if (!shiftPressed)
					{
						dimension.width = actionWidth - e.getX();
						dimension.height = e.getY();
					}
					else
					{
						int currentX = actionWidth - e.getX();
						int currentY = e.getY();
						if (currentX > currentY)
						{
							dimension.width = currentX;
							dimension.height = currentX * actionHeight / actionWidth;
						}
						else
						{
							dimension.width = currentY * actionWidth / actionHeight;
							dimension.height = currentY;
						}
					}
					this.setSize(dimension.width, dimension.height);
				}
				else if (cur.equals(DataBag.ERC))
				{
					if (!shiftPressed)
					{
						// An edge cursor changes only one side; with shift, the other side is
						// derived from the starting aspect ratio.
						dimension.width = e.getX();
					}
					else
					{
						dimension.width = e.getX();
						dimension.height = dimension.width * actionHeight / actionWidth;
					}
					this.setSize(dimension.width, dimension.height);
				}
				else if (cur.equals(DataBag.SRC))
				{
					if (!shiftPressed)
					{
						dimension.height = e.getY();
					}
					else
					{
						dimension.height = e.getY();
						dimension.width = dimension.height * actionWidth / actionHeight;
					}
					this.setSize(dimension.width, dimension.height);
				}
				else if (cur.equals(DataBag.WRC))
				{
					if (!shiftPressed)
					{
						dimension.width = actionWidth - e.getX();
					}
					else
					{
						dimension.width = actionWidth - e.getX();
						dimension.height = dimension.width * actionHeight / actionWidth;
					}
					this.setSize(dimension.width, dimension.height);
				}
				else if (cur.equals(DataBag.NRC))
				{
					if (!shiftPressed)
					{
						dimension.height = actionHeight - e.getY();
					}
					else
					{
						dimension.height = actionHeight - e.getY();
						dimension.width = dimension.height * actionWidth / actionHeight;
					}
					this.setSize(dimension.width, dimension.height);
				}
				// paint rescales the image to the new dimension on this repaint.
				this.repaint();
			}
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		originalImage = null;
		imgByte = null;
		try {
			// With no parent, the resulting exception is printed and nothing is removed.
			this.getParent().remove(this);
		} catch (Exception e1) { e1.printStackTrace(); }
	}
	
	public String getCiByteString() { return DataBag.translateBytes(imgByte); }
	public int getCiWidth() { return dimension.width; }
	public String getCiWidthStr() { return new StringBuffer().append("").append(dimension.width).toString(); }
	public int getCiHeight() { return dimension.height; }
	public String getCiHeightStr() { return new StringBuffer().append("").append(dimension.height).toString(); }
	/**
	 * Only recomputes scaleX and scaleY; it returns nothing.
	 */
	public void getDisplayImage() { this.getScaleImage(); }
	public int getLocationX() { return locationX; }
	public int getLocationY() { return locationY; }
	
	public int getPosition()
	{
		int pos = -1;
		// Position offsets move with document edits, so this is the current anchor offset.
		if (position != null) pos = position.getOffset(); 
		return pos;
	}
	public String getPositionStr()
	{
		String rtn = "-1";
		if (position != null) rtn = new StringBuffer().append("").append(position.getOffset()).toString(); 
		return rtn;
	}
	public String getLocationXStr() { return new StringBuffer().append("").append(locationX).toString(); }
	public String getLocationYStr() { return new StringBuffer().append("").append(locationY).toString(); }
	
	public void setImageSize(int width, int height) { this.setImageSize(new Dimension(width, height)); }
	/**
	 * Keeps the given object itself and sets only the current size; the preferred, minimum and
	 * maximum sizes keep their old values.
	 */
	public void setImageSize(Dimension dim) { dimension = dim; this.setSize(dimension); }
	public void setPosition(Position p) { position = p; } 
}
