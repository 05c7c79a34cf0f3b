package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * Shows one page of a letter as an image, with the replaceable areas of its template outlined and
 * its active parts (check boxes, fields) laid over the page, where they can be filled in. The areas
 * and the parts are in the coordinates of the page the image was made from.
 */
public class LetterRenderer extends JPanel implements RefreshListener, Printable
{
	private BufferedImage[] pages;
	private int page;
	private Rectangle[] areas;
	private boolean loading;

	public LetterRenderer()
	{
		// No layout manager: the active parts keep the bounds they are given, in page coordinates.
		setLayout(null);
		setBackground(Color.gray);
	}

	public void showIsLoading(boolean blnLoading)
	{
		loading = blnLoading;
	}

	/** Takes the page images of the event and shows its display page. */
	public void refreshImage(RefreshEvent re)
	{
		// A null image array shows "No letter" until new images come.
		pages = re.getImages();
		page = re.getDisplayPage();
		revalidate();
		repaint();
	}

	public void showTemplateAreas(Rectangle[] rcList)
	{
		areas = rcList;
		repaint();
	}

	public void addActiveContent(Component[] cpList)
	{
		// The parts of the previous page are removed first, so only the new list is laid over.
		removeAll();
		for (int i = 0; cpList != null && i < cpList.length; i++)
		{
			// Without a layout manager nothing sizes the parts, so one with no width gets its
			// preferred size.
			if (cpList[i].getWidth() < 1)
				cpList[i].setSize(cpList[i].getPreferredSize());
			add(cpList[i]);
		}
		repaint();
	}

	public void selectPage(int intPage, Component[] cpList, Rectangle[] rcList)
	{
		page = intPage;
		addActiveContent(cpList);
		showTemplateAreas(rcList);
	}

	/** Prints every page, each fitted to the printable area of the paper. */
	public void print()
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		if (job.printDialog())
		{
			try
			{
				job.print();
			}
			catch (PrinterException pe)
			{
				NCaseUI.trace("LetterRenderer", "print failed:" + pe, 2);
			}
		}
	}

	public int print(Graphics g, PageFormat pf, int pageIndex)
	{
		// Every page is printed, whichever one is shown; the first index past the end ends the
		// job.
		if (pages == null || pageIndex >= pages.length)
			return NO_SUCH_PAGE;
		BufferedImage img = pages[pageIndex];
		// The smaller ratio fits the whole page, e.g. area 468x648 and image 600x850 give
		// min(0.78, 0.762) = 0.762.
		double scale = Math.min(pf.getImageableWidth() / img.getWidth(), pf.getImageableHeight() / img.getHeight());
		Graphics2D g2d = (Graphics2D)g;
		g2d.translate(pf.getImageableX(), pf.getImageableY());
		g2d.scale(scale, scale);
		g2d.drawImage(img, 0, 0, null);
		return PAGE_EXISTS;
	}

	public Dimension getPreferredSize()
	{
		if (pages == null || page >= pages.length)
			return new Dimension(400, 560);
		return new Dimension(pages[page].getWidth(), pages[page].getHeight());
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// "Loading..." is shown instead of any page while loading is set.
		if (loading || pages == null || page >= pages.length)
		{
			g.setColor(Color.white);
			g.setFont(new Font("Arial", Font.BOLD, 14));
			g.drawString(NCaseUI.getTranslation(loading ? "Loading..." : "No letter"), 20, 30);
			return;
		}
		g.drawImage(pages[page], 0, 0, null);
		g.setColor(new Color(0, 102, 204, 60));
		for (int i = 0; areas != null && i < areas.length; i++)
		{
			g.fillRect(areas[i].x, areas[i].y, areas[i].width, areas[i].height);
		}
	}
}
