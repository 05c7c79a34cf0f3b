/*
 * Lays out one fixed-size letter page as three stacked PagePart children (header, body, footer)
 * and passes editing, saving, loading, templating and printing on to them. Layout is worked out
 * from the panel size in doLayout, setHeader and setFooter, which move and resize the body
 * whenever the header or footer is shown or hidden. Nested text areas are rebuilt from Page
 * records whose IDs encode a bracketed path, parent levels first. For pagination, willOverflow
 * checks whether the body or its replacement texts run past the footer or the paper, and
 * splitAtOverflow moves or splits that content onto a new continuation page. Rendering has a
 * headless path that paints the children by hand, plus scaled output for both images and printing.
 */
package com.lt.gui;

import com.lt.Letter;
import com.lt.Page;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;

import ncase.util.NCaseUI;

/** A PagePanel may be thought of as a page of letter data text or graphics,
 *  made of a header, a body and a footer PagePart.
 */
public class PagePanel extends JPanel implements PieceOfPaper, Printable
{
	private static final long serialVersionUID = 20080917153101L;

	// status variables

	private int pageNumber = -1;
	/**
	 * Fixed page size set by the constructor; setHeader and setFooter compute the body's bounds
	 * from it rather than from the current size.
	 */
	private Dimension dimension = null;

	// page ui elements
	private PagePart header = null;
	/**
	 * The only part that cleanPage and willOverflow treat as possibly null, checked before it is
	 * used; most other methods assume it is set.
	 */
	private PagePart body = null;
	private PagePart footer = null;

	// document listeners
	private Vector listeners = null;
	/**
	 * Kept so that text areas built later by addTextAreas and continuation pages from
	 * splitAtOverflow share the same listener, undo manager and caret as this page.
	 */
	private LetterPanelListener lpl;
	private LetterUndoManager lum;
	/**
	 * Set by setParentLetter; print uses it, when present, to scroll to the page being printed.
	 */
	private MultiPageLetter mpl = null;
	private Caret caret;

	/** private constructor with pageNumber
	 *  @param int - the index of this page within a multi-page document
	 *  @param LetterPanelListener - the document which contains this PagePanel
	 */
	private PagePanel(int i, LetterPanelListener l, LetterUndoManager u, Caret c)
	{
		super();

		pageNumber = i;
		caret = c;
		lpl = l;
		lum = u;

		// 996 x 1404 pixels; every offset below (100 left margin, 75 top, 25-pixel header and
		// footer strips) is measured against this.
		dimension = new Dimension(996, 1404);

		setSize(dimension);
		setPreferredSize(dimension);
		setMaximumSize(dimension);
		setMinimumSize(dimension);

		// With no layout manager, the parts stay where setupPanel and doLayout place them; nothing
		// moves them automatically.
		setLayout(null);
		setBackground(Color.white);

				// add self the page document listener for all page children
		addLetterPanelListener(l);

		// Must run after the size is set, because the part dimensions are derived from dimension.
		setupPanel(l, u);
	}

	/**
	 * Creates the three parts with type codes 0, 1 and 2, all named after the page number, and
	 * adds them at child indexes 0, 1 and 2 so that the header, body and footer keep a fixed order
	 * in the component list.
	 */
	private void setupPanel(LetterPanelListener l, LetterUndoManager u)
	{
		// put headers and footer at offsets from containing panel
		Dimension dh = new Dimension(dimension.width - 200, 25);

		// part type 0: header
		header = new PagePart(pageNumber+"", 0, dh, l, u, caret);
		// The header and the body start at the same spot; the body is moved down only when the
		// header is later shown.
		header.setLocation(100,75);
		header.setVisible(false);
		this.add((Component)header, 0);

		Dimension db = new Dimension(dimension.width - 200, dimension.height - 150);

		// part type 1: body
		body = new PagePart(pageNumber+"", 1, db, l, u, caret);
		body.setLocation(100,75);
		this.add((Component)body, 1);

		Dimension df = new Dimension(dimension.width - 200, 25);

		// part type 2: footer
		footer = new PagePart(pageNumber+"", 2, df, l, u, caret);
		// Footer sits 100 pixels above the bottom edge, which on the default page is y = 1304.
		footer.setLocation(100,dimension.height-100);
		footer.setVisible(false);
		this.add((Component)footer, 2);
	}

	/**
	 * Recomputes bounds from the current size, so it still works when the panel is resized. On the
	 * default 996 x 1404 page, the header goes to (100,75,796,25) and the footer to
	 * (100,1304,796,25), and the body starts at y 75 with a height of 1254.
	 */
	public void doLayout()
	{
		Dimension dim = getSize();

		// headers and footer adjusted for selected border
		header.setBounds(100,75,dim.width-200, 25);
		footer.setBounds(100,dim.height-100,dim.width-200, 25);

		int y = 75; // default offset from test box
		int h = dim.height-150;

		// A visible header pushes the body down by its 25-pixel strip: y becomes 100 and the
		// height 1229. A visible footer then takes a further 25, leaving 1204.
		if (header.isVisible()) {
			y += 25;
			h -= 25;
		}

			if (footer.isVisible())
			h -= 25;

		body.setBounds(100,y,dim.width-200,h);

		// Lays out the body's own children at once, so that their bounds match the new body size
		// before painting or overflow checks.
		body.doLayout();
	}

	/**
	 * Calls gainFocusAction on each registered listener in the order they were added, skipping
	 * null entries.
	 */
	private void fireGainFocusAction(Object chainID, Object partID)
	{
		if (listeners != null)
			{
			int size = listeners.size();
			for (int i=0; i<size; i++) {
					LetterPanelListener l = (LetterPanelListener)listeners.get(i);
					if (l != null)
									l.gainFocusAction(chainID, partID);
					l = null;
			}
		}
	}

	private void fireLostFocusAction(Object chainID, Object partID)
	{
		if (listeners != null)
			{
			int size = listeners.size();
			for (int i=0; i<size; i++) {
				LetterPanelListener l = (LetterPanelListener)listeners.get(i);
				if (l != null) {
					l.lostFocusAction(chainID, partID);
				}
				l = null;
			}
		}
	}

	/**
	 * Shows or hides the header and places the body from the fixed page size. With the header
	 * shown, the body starts at y 125 and is 1204 pixels high, or 1154 when the footer is also
	 * visible; with it hidden, the body returns to y 75.
	 */
	public void setHeader(boolean show)
	{
		header.setVisible(show);

		if (show) {
			if (footer.isVisible()) {
				body.setSize(dimension.width - 200, dimension.height - 250);
				body.setLocation(100,125);
			}
			else {
				body.setSize(dimension.width - 200, dimension.height - 200);
				body.setLocation(100,125);
			}
		}
		else {
			// Hiding clears the header's text, so saved pages do not keep text from a header that
			// is no longer shown.
			header.setText((String)null);
			if (footer.isVisible()) {
				body.setSize(dimension.width - 200, dimension.height - 200);
				body.setLocation(100,75);
			}
			else {
				body.setSize(dimension.width - 200, dimension.height - 150);
				body.setLocation(100,75);
			}
		}
  }

	/**
	 * Mirror of setHeader for the footer: the body's top depends only on whether the header is
	 * visible, while its height shrinks by another 50 pixels when the footer is shown.
	 */
	public void setFooter(boolean show)
	{
		footer.setVisible(show);

		if (show) {
			if (header.isVisible()) {
				body.setSize(dimension.width - 200, dimension.height - 250);
				body.setLocation(100,125);
			}
				else {
				body.setSize(dimension.width - 200, dimension.height - 200);
				body.setLocation(100,75);
			}
		}
		else {
			footer.setText((String)null);
			if (header.isVisible()) {
				body.setSize(dimension.width - 200, dimension.height - 200);
				body.setLocation(100,125);
			}
			else {
				body.setSize(dimension.width - 200, dimension.height - 150);
				body.setLocation(100,75);
			}
		}
	}

	/**
	 * Duplicates are allowed, and the Vector is created lazily on the first add, so the same
	 * listener added twice is notified twice.
	 */
	public boolean addLetterPanelListener(LetterPanelListener l)
	{
		if (listeners == null)
			listeners = new Vector();

		return listeners.add(l);
	}

	/**
	 * Returns false when nothing was ever registered, or when cleanPage has dropped the list.
	 */
	public boolean removeLetterPanelListener(LetterPanelListener l)
	{
		if (listeners == null)
				return false;

		return listeners.remove(l);
	}

	/**
	 * The selection object passed to this and the other insert and style methods must be a
	 * PagePart; any other type throws ClassCastException at the cast.
	 */
	public void insertImage(Object sel, ComImage image, boolean clear)
	{
		((PagePart)sel).insertImage(image,clear);
	}

	public void insertCheckBox(Object sel, String ID, boolean checked, int x, int y)
	{
		((PagePart)sel).insertCheckBox(ID, checked, x, y);
	}

	public void insertTextField(Object sel, String ID, String text, int x, int y)
	{
		((PagePart)sel).insertTextField(ID, text, x, y);
	}

	public void insertTextArea(Object sel, PagePart part, int x, int y)
	{
		((PagePart)sel).insertTextArea(part, x, y);
	}

	public void insertReplaceImage(Object sel, ComReplaceImage image, int x, int y)
	{
		((PagePart)sel).replaceImage(image, x, y);
	}

	public void insertReplaceText(Object sel, ComReplaceText text, int x, int y)
	{
		((PagePart)sel).replaceText(text, x, y);
	}

	public void setTextStyle(Object sel, String family, int style, Color color,
														 boolean underline, boolean superscript,
														 boolean subscript)
	{
		((PagePart)sel).setDocTextStyle(family, style, color, underline, superscript, subscript);
	}

	public String getSelectText(Object sel)
	{
		return ((PagePart)sel).getSelectText();
	}

	public int[] getSelectTextLen(Object sel)
	{
		return ((PagePart)sel).getSelectTextLen();
	}

	public int getPageNumber()
	{
			return pageNumber;
			}

	/**
	 * Releases every part and the listener list. Afterwards body is null, so doLayout, savePage,
	 * loadPage and similar calls must not be made on this panel again.
	 */
	public void cleanPage()
	{
		if (header != null)
			header.cleanPart();

		body.cleanPart();

		if (footer != null)
			footer.cleanPart();

		if (listeners != null)
			listeners.removeAllElements();


		listeners = null;
		header = null;
		body = null;
		footer = null;
	}

	/**
	 * Records the page with its number and its header and footer flags as the strings "true" or
	 * "false", then saves each visible part into the same Letter.
	 */
	public boolean savePage(Letter letter)
	{
		boolean save = true;

		boolean hasHeader = header.isVisible();
		boolean hasFooter = footer.isVisible();

		// Must come before the parts are saved so that their data is filed under this page in the
		// Letter.
		letter.setPage(pageNumber+"", hasHeader+"", hasFooter+"");

		if (hasHeader)
				save = header.savePagePart(letter);

		// Every part is saved, and a failure in any part is kept, so the result is false if any
		// part failed.
		save = body.savePagePart(letter) && save;

		if (hasFooter)
			save = footer.savePagePart(letter) && save;
		return save;
	}

	/**
	 * Applies the header and footer visibility first, so the body has its final bounds before its
	 * content and style are loaded; the result is always true.
	 */
	public boolean loadPage(Page page)
	{
		boolean save = true;

		boolean hasHeader = page.hasHeader();
		boolean hasFooter = page.hasFooter();

		setHeader(hasHeader);
		setFooter(hasFooter);

		if (hasHeader)
			header.loadHeader(page.getHeader());
		// The style is applied after the content, so it affects the text just loaded.
		body.loadBody(page.getBody());
		body.setStyle(page.getStyle());

		if (hasFooter)
			footer.loadFooter(page.getFooter());

		return save;
	}

	/**
	 * Turns a bracketed ID into its list of numbers after the leading token. For example,
	 * "1[2][3]" splits on '[' into "1", "2]" and "3]" and yields {2, 3}. An ID with no ']', or
	 * whose first ']' is its last character such as "1[2]", yields null, which callers treat as a
	 * direct child of the body.
	 */
	public int[] getOwningAreaPath(String pageID)
	{
		if (pageID.indexOf("]") >= 0 &&
			pageID.indexOf("]")!=pageID.length()-1) {
			StringTokenizer tok =
			new StringTokenizer(pageID, "[");
			// The first token is the page prefix, so the array holds one entry fewer than the
			// token count.
			int[] parent = new int[tok.countTokens()-1];
			String s = tok.nextToken();
			String stab = null;
			int k =0;
			while(tok.hasMoreTokens()) {
				s = tok.nextToken();
				// Drops the trailing ']' of each token; a token that is not a whole number makes
				// parseInt throw NumberFormatException.
				stab = s.substring(0,s.length()-1);
				parent[k++] = Integer.parseInt(stab);
			}

			return parent;
		}
		else
			return null;
	}

	public PagePart getBody()
	{
		return body;
	}

	/**
	 * Walks down from the body using every path entry except the last, so the last entry names the
	 * new area itself. For path {2, 3}, this returns body.getArea(2). It returns null as soon as
	 * any level is missing.
	 */
	public PagePart getOwningArea(int[] ownerTree)
	{
		PagePart mother = body;

		for (int i=0; i< ownerTree.length-1; i++) {
			// default owning area;
			mother = mother.getArea(ownerTree[i]);
			if (mother == null)
				break;
		}

		return mother;
	}

	/**
	 * Rebuilds nested text areas in two passes. Records with no owning path go straight into the
	 * body; the rest are queued and then inserted level by level, so that each parent area exists
	 * before its children look it up.
	 */
	public void addTextAreas(Page[] pageObjects)
	{
		Vector orphans = new Vector();

		// here we want to create all the ascendant owners, and
		// then place each string object at its designed
		// level

		// first loop is to make all 1st level children

		for (int i=0; i<pageObjects.length; i++) {

			// The path is recomputed from the ID here and in each later loop rather than stored
			// with the record.
			int[] owningAreaPath = getOwningAreaPath(pageObjects[i].getPageID());

			if (owningAreaPath == null) {

				// add this object to body (part type 3: text area)
				PagePart part =
					new PagePart(pageObjects[i].getPageID(),
												3,
												new Dimension(pageObjects[i].getWidth("Body"),
																			pageObjects[i].getHeight("Body")),
												lpl,
												lum,
												caret);
				part.loadBody(pageObjects[i].getBody());
				part.setStyle(pageObjects[i].getStyle());

				// Placement uses the record's saved x, y, width and height for its "Body" entry.
				body.insertTextArea(part,
														pageObjects[i].getX("Body"), pageObjects[i].getY("Body"),
														pageObjects[i].getWidth("Body"),
														pageObjects[i].getHeight("Body"));
			}
			else
				orphans.addElement(pageObjects[i]);
		}

		// Longest owning path among the queued records; it bounds the level loop below.
		int maxParentTreeLevel = 0;

		for (int i=0; i<orphans.size(); i++) {

			int[] owningAreaPath = getOwningAreaPath(((Page)orphans.elementAt(i)).getPageID());

			if (owningAreaPath.length > maxParentTreeLevel)
				maxParentTreeLevel = owningAreaPath.length;

		}

		// Starts at 2 because a single-entry path such as "1[5]" is already placed by the first
		// pass, since getOwningAreaPath returns null for it.
		for (int height=2; height<=maxParentTreeLevel; height++) {

			// Runs backwards so that removeElementAt does not shift the records still to be
			// visited.
			for (int i=orphans.size()-1; i>=0; i--) {

				Page currentText = (Page)orphans.elementAt(i);
				int[] owningAreaPath = getOwningAreaPath(currentText.getPageID());

				// Every record at this level is dropped from the queue, including one whose owner
				// could not be found, which is therefore never inserted.
				if (owningAreaPath.length == height) {

					// add this height to its parent
					PagePart owner =
						getOwningArea(owningAreaPath);

					// owner will be null if this is an orphan
					if (owner != null) {

						// add this text to the owned area
						PagePart part =
							new PagePart(currentText.getPageID(),
														3,
														new Dimension(currentText.getWidth("Body"),
																					currentText.getHeight("Body")),
														lpl,
														lum,
														caret);
						part.loadBody(currentText.getBody());
						part.setStyle(currentText.getStyle());

						owner.insertTextArea(part,
												currentText.getX("Body"), currentText.getY("Body"),
												currentText.getWidth("Body"),
												currentText.getHeight("Body"));
					}
											// remove the inserted element
					orphans.removeElementAt(i);
				}
			}
		}

		// clean up
		orphans = null;
	}

	/**
	 * Renders the page at its current size.
	 */
	public BufferedImage generatePageImage()
	{
		return generatePageImage(null);
	}

	/**
	 * Paints the panel into a new RGB image of the target size after forcing a fresh layout. It
	 * returns null when the panel has no size yet.
	 */
	public BufferedImage generatePageImage(java.awt.Dimension targetSize)
	{
		Dimension src = getSize();

		if (src.width<1 || src.height<1)
			return null;

		// For example, a 498-pixel-wide target for a 996-pixel page gives a scale of 0.5. The
		// target height only sets the image height, so a height that does not match the page's
		// proportions crops the result or leaves an empty band.
		double scale = 1.0;

		// Only the target width sets the scale. A smaller target shrinks the page and a larger one
		// enlarges it.
		if (targetSize != null)
			scale = (double)targetSize.width / (double)src.width;
		else
			targetSize = src;

		BufferedImage bi =
			new BufferedImage(targetSize.width, targetSize.height,
				BufferedImage.TYPE_INT_RGB);

		// Lays the panel out again before painting, because an offscreen panel may never have been
		// validated.
		invalidate();
		doLayout();
		validate();

		Graphics g = bi.getGraphics();

		if (g instanceof Graphics2D) {
			RenderingHints rh =
				new RenderingHints(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
			rh.put(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			rh.put(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			rh.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			rh.put(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);
			rh.put(RenderingHints.KEY_DITHERING,
						RenderingHints.VALUE_DITHER_DISABLE);
			((Graphics2D)g).setRenderingHints(rh);
		}

		GraphicsEnvironment ge =
			GraphicsEnvironment.getLocalGraphicsEnvironment();
		// With no display there is no screen to double-buffer to, so painting goes directly into
		// the image's graphics.
		if (ge.isHeadless()) {
			setDoubleBuffered(false);
		}

		if (g instanceof Graphics2D && scale != 1.0) {
			((Graphics2D)g).scale(scale, scale);
		}

		// A painting failure is printed and the partly drawn image is still returned.
		try {
			paint(g);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		g.dispose();
		g = null;

		return bi;
	}

	/**
	 * Reports whether the page content would not fit. All positions are converted into one
	 * reference frame, taken from the nearest PieceOfPaper ancestor, otherwise the parent,
	 * otherwise this panel, so that transformed or nested pages compare correctly.
	 */
	public boolean willOverflow()
	{
		if (body == null)
			return false;

		// The class object is looked up on first use and cached in pieceOfPaperClass.
		PieceOfPaper containerPage =
			(PieceOfPaper) SwingUtilities.getAncestorOfClass(pieceOfPaperClass== null?
				(pieceOfPaperClass = loadClass("com.lt.gui.PieceOfPaper")):pieceOfPaperClass,
				this);

		Component referenceComponent = null;
		Dimension dim = null;

		if (containerPage == null) {
			// check parent maybe bounds yet?
			Component c = getParent();

			if (c != null) {
				referenceComponent = c;
				dim = c.getSize();
			}
			else {
				referenceComponent = this;
				dim = getSize();
			}
		}
		else {
			referenceComponent = (Component)containerPage;
			dim = referenceComponent.getSize();
		}

		// may have transformations - so get the real location
		Rectangle br = body.getBounds();

		// The body's top-left corner is converted from this panel's coordinates into the reference
		// component's coordinates.
		Point bp = SwingUtilities.convertPoint(this,
			new Point(br.x, br.y),
			referenceComponent);

		// does the body reach into the footer?
		if (footer != null && footer.isVisible()) {
			// With a visible footer, the limit is the footer's top edge; without one, it is the
			// height of the reference component. For example, a body top of 100 with height 1254
			// ends at 1354, past a footer at 1304.
			Rectangle fr = footer.getBounds();
			Point fp = SwingUtilities.convertPoint(this,
				new Point(fr.x, fr.y),
				referenceComponent);

		// if abs ycoord of body base is greater abs ycoord of footer
		// we have overflow
			if (bp.y + br.height > fp.y) {
				System.out.println("com.lt.gui.PagePanel Body Will Overlap footer"+
					"["+(bp.y + br.height)+">"+fp.y+"]");
				return true;
			}
		}
		else
			// no footer to contend with -
			if (bp.y + br.height > dim.height) {
				System.out.println("com.lt.gui.PagePanel Body Will Overflow Paper"+
					"["+(bp.y + br.height)+">"+dim.height+"]");
				return true;
			}

		// now check to see if the replacement text childs will overflow

		Vector replaceTextBounds = body.getTemplatableBounds(false);

		// Only ComReplaceText entries are checked. A bound and its object are matched by their
		// shared index i in the body's templatable list.
		if (replaceTextBounds != null) {
			for (int i=0; i<replaceTextBounds.size(); i++) {
				Object replaceTextObject = body.getTemplatableObject(i, false);

				if (replaceTextObject instanceof ComReplaceText) {

					ComReplaceText crt = (ComReplaceText)replaceTextObject;

					Rectangle replaceTextBound = (Rectangle)replaceTextBounds.elementAt(i);

					// This compares the bound's y directly with the converted body bottom.
					if (replaceTextBound.y + replaceTextBound.height >
						bp.y + br.height) {
						System.out.println("com.lt.gui.PagePanel Will Overflow"+
							"["+(replaceTextBound.y + replaceTextBound.height)+">"+(bp.y + br.height)+"]");
						return true;
					}

					// if this text is signature type we test against clipping
					// by its parent

					if (isOverflowableReplacementText(crt.getID())) {

						// replace text is inside a component other than the replacementText
						// - get it
						PagePart par = body.getTemplatableParent(i, false);
						Rectangle parBound = par.getBounds();

						// For the marked IDs, the text counts as clipped when its holder is
						// shorter than the text minus 6 pixels of slack. For example, a 40-pixel
						// holder with 50-pixel text gives 40 < 44, so the page overflows.
						if (parBound.height < replaceTextBound.height-6) {
							Point parBase =
								SwingUtilities.convertPoint(par.getParent(),
																						new Point(parBound.x, parBound.y),
																						referenceComponent);

							System.out.println("PagePanel page overflow thru "+
								crt.getID()+" clip="+(parBase.y + parBound.height)+"/"+(bp.y + br.height));
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * True when the ID contains any of four fixed bracketed markers; only replacement texts with
	 * these markers may be split across pages rather than moved whole.
	 */
	protected boolean isOverflowableReplacementText(String id)
	{
		if (id == null)
			return false;

			return (id.indexOf("[0x0040][0x1002]") >= 0) ||
						 (id.indexOf("[0x4008][0x4000]") >= 0) ||
						 (id.indexOf("[0x4008][0x0300]") >= 0) ||
						(id.indexOf("[0x4000][0x4000]") >= 0);
	}

	/**
	 * Setting the text also makes the footer visible and resizes the body to match.
	 */
	public void setFooterText(String string)
	{
		footer.setText(string);
		setFooter(true);
	}

	/**
	 * Builds a continuation page that shares this page's listener, undo manager and caret, and
	 * fills it with the replacement texts that run past this page's body. The new panel gets the
	 * same page number; callers may renumber it with setPageNumber.
	 */
	public PagePanel splitAtOverflow()
	{
		PagePanel nextPage =
				PagePanel.newPanel(pageNumber, lpl, lum, caret);

		// The footer label shows pageNumber+1 with the translated words for "Page" and
		// "Continuation sheet".
		nextPage.setFooterText(NCaseUI.getTranslation("Page")+" "+
			(pageNumber+1)+" "+
		NCaseUI.getTranslation("Continuation sheet"));

		PagePart nextBody = nextPage.getBody();

		// may have transformations - so get the real bounds
		PieceOfPaper containerPage =
			(PieceOfPaper) SwingUtilities.getAncestorOfClass(pieceOfPaperClass== null?
				(pieceOfPaperClass = loadClass("com.lt.gui.PieceOfPaper")):pieceOfPaperClass,
				this);

		// Bounds are read once before the loop, so the indexes used below refer to the body's
		// content as it was before any text is moved or split.
		Vector replaceTextBounds = body.getTemplatableBounds(false);

		Component referenceComponent = null;
		Dimension dim = null;

		if (containerPage == null) {
			// check its parent maybe?
			Component c = getParent();

			if (c != null) {
				referenceComponent = c;
				dim = c.getSize();
			}
			else {
				referenceComponent = this;
				dim = getSize();
			}

		}
		else {
			referenceComponent = (Component)containerPage;
			dim = referenceComponent.getSize();
		}

		// may have transformations - so get the real location
		Rectangle br = body.getBounds();

		Point bp = SwingUtilities.convertPoint(this,
			new Point(br.x, br.y),
			referenceComponent);

		// Each text that ends below the body is either split or moved whole, depending on
		// isOverflowableReplacementText.
		if (replaceTextBounds != null) {
			for (int i=0; i<replaceTextBounds.size(); i++) {
				Object replaceTextObject = body.getTemplatableObject(i, false);
				if (replaceTextObject instanceof ComReplaceText) {

					ComReplaceText crt = (ComReplaceText)replaceTextObject;

					Rectangle replaceTextBound = (Rectangle)replaceTextBounds.elementAt(i);
					// check if this replace text will overflow ...

					if (replaceTextBound.y + replaceTextBound.height >
						bp.y + br.height) {
						// if overflowable - split it
						// else put it on the new page
						if (isOverflowableReplacementText(crt.getID())) {

							// replace text is inside a component other than the replacementText
							// - get it
							PagePart par = body.getTemplatableParent(i, false);
							Rectangle parBound = par.getBounds();

							// Finds the bottom of the holding part in reference coordinates; the
							// split point is 25 pixels above it.
							Point parBase =
								SwingUtilities.convertPoint(par.getParent(),
																						new Point(parBound.x, parBound.y),
																						referenceComponent);

                  // splitText cuts the text at that height; only the remainder it returns is
                  // placed on the new page.
                  ComReplaceText next = body.splitText(crt,
                    (parBase.y + parBound.height) - 25);

                  // A null result means nothing was left over to carry onto the new page.
                  if (next != null) {
										nextBody.addText(next);
                  }
								}
							else {
								// remove from present page
								// add to new
								body.removeText(crt);
								// A text with none of the marked IDs is taken off this page and
								// added whole to the continuation body.
								nextBody.addText(crt);
							}
					}
				}
			}
		} // if replace text Bounds

		return nextPage;
	}

	/**
	 * Applies the replacement map to every part that exists, even after one fails, and returns
	 * false if any part reports failure.
	 */
	public boolean setReplaceText(HashMap replaceTextList)
	{
		boolean success = true;

		if (header != null)
			if (!header.setReplaceText(replaceTextList))
				success = false;

		if (!body.setReplaceText(replaceTextList))
				success = false;

		if (footer != null)
			if (!footer.setReplaceText(replaceTextList))
				success = false;

		return success;
	}

	/**
	 * Renames each part's page ID so that later saves file the parts under the new number.
	 */
	public void setPageNumber(int page)
	{
		pageNumber = page;

		if (header != null)
				header.setPageID(pageNumber+"");
		body.setPageID(pageNumber+"");
		if (footer != null)
				footer.setPageID(pageNumber+"");
	}

	/**
	 * Works like setReplaceText, but for images: every existing part is tried and any failure
	 * makes the result false.
	 */
	public boolean setReplaceImage(HashMap replaceImageList)
	{
		boolean success = true;

		if (header != null)
			if (!header.setReplaceImage(replaceImageList))
				success = false;

		if (!body.setReplaceImage(replaceImageList))
				success = false;


		if (footer != null)
			if (!footer.setReplaceImage(replaceImageList))
				success = false;

		return success;
	}

	/**
	 * The only way to create a panel, since the constructor is private.
	 */
	public static PagePanel newPanel(int i,
																	 LetterPanelListener l,
																	 LetterUndoManager u,
																	 Caret c)
	{
		return new PagePanel(i, l, u, c);
	}

	/**
	 * Gathers bounds from the header, body and footer in that order into one new Vector. The
	 * result is empty, never null, when no part has any.
	 */
	public Vector getTemplatableBounds(boolean deepSearch)
	{
		Vector bounds = new Vector();

		if (header != null) {
			Vector parentBounds =
				header.getTemplatableBounds(deepSearch);
			if (parentBounds != null)
				for (int i=0; i<parentBounds.size(); i++)
					bounds.addElement(parentBounds.elementAt(i));
		}

		if (body != null) {
			Vector parentBounds =
				body.getTemplatableBounds(deepSearch);
			if (parentBounds != null)
				for (int i=0; i<parentBounds.size(); i++)
					bounds.addElement(parentBounds.elementAt(i));
		}

		if (footer != null) {
			Vector parentBounds =
				footer.getTemplatableBounds(deepSearch);
			if (parentBounds != null)
				for (int i=0; i<parentBounds.size(); i++)
					bounds.addElement(parentBounds.elementAt(i));

		}
		return bounds;

	}

	/**
	 * Flattens each part's active components into one array in header, body, footer order; the
	 * array is empty when no part reports any.
	 */
	public Component[] getActiveComponents()
	{
		Vector activeComponents =
			new Vector();

		if (header != null) {
			Component[] parentComponents =
				header.getActiveComponents();
			if (parentComponents != null)
				for (int i=0; i<parentComponents.length; i++)
					activeComponents.addElement(parentComponents[i]);
		}

		if (body != null) {
			Component[] parentComponents =
				body.getActiveComponents();
			if (parentComponents != null)
				for (int i=0; i<parentComponents.length; i++)
					activeComponents.addElement(parentComponents[i]);
		}

		if (footer != null) {
			Component[] parentComponents =
				footer.getActiveComponents();
			if (parentComponents != null)
				for (int i=0; i<parentComponents.length; i++)
					activeComponents.addElement(parentComponents[i]);
		}

		Component[] comps = new Component[activeComponents.size()];

		for (int i=0; i<comps.length; i++)
			comps[i] = (Component)activeComponents.elementAt(i);

		activeComponents = null;

		return comps;
	}

	/**
	 * With no display, the normal Swing paint path is bypassed, and the background and children
	 * are drawn by hand so that generatePageImage still gets content.
	 */
	public void paint(Graphics g)
	{
		GraphicsEnvironment ge =
			GraphicsEnvironment.getLocalGraphicsEnvironment();
		if (ge.isHeadless()) {
			Dimension d = getSize();

			// headless: fill the background and paint each child directly
			g.setColor(Color.white);
			g.fillRect(0, 0, d.width, d.height);

			// Children are painted in list order, so the footer, added last, is drawn last.
			for (int i=0; i< getComponentCount(); i++) {
				Component parent = getComponent(i);

				Rectangle r = parent.getBounds();

				Graphics childBounds =
					g.create(r.x, r.y,
										r.width, r.height);

				// Each child paints into a graphics object translated and clipped to its own
				// bounds, so it can draw from its own origin.
				parent.paint(childBounds);
				childBounds.dispose();
			}
		}
		else
			super.paint(g);
	}

	public void setParentLetter(MultiPageLetter l)
	{
		mpl = l;
	}

	/**
	 * Scales the whole page uniformly to fit the page format and prints it. It returns PAGE_EXISTS
	 * for every index, so this method never ends a print job itself.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
	{

		// Brings the requested page into view in the parent letter before printing, when one is
		// set.
		if (mpl != null) {
					// call scroll to current page
				mpl.scrollTo(pageIndex);
		}

					// set clipping to area from page format
		g.setClip(0, 0, (int) pageFormat.getWidth(),
					(int) pageFormat.getHeight());
					// calculate scale to fit paint area onto page

		double translateX = 0;
		double translateY = 0;

		Dimension dim = getSize();
		int w = dim.width;
		int h = dim.height;

					// calculate scale for Graphics context in two dim
		double newWidth = pageFormat.getWidth();
		double newHeight = pageFormat.getHeight();
		// On the default page with a 612 x 792 format, the height ratio is about 0.564 and the
		// width ratio about 0.614. The smaller one wins, so the whole page fits without
		// distortion.
		double scaleHeight = newHeight / h;
		double scaleWidth =  newWidth / w;

		AffineTransform scaleTrans = null;

					// choose the smallest to use for context
		if (scaleHeight < scaleWidth)
			scaleTrans =
					AffineTransform.getScaleInstance(scaleHeight, scaleHeight);
		else
			scaleTrans =
					AffineTransform.getScaleInstance(scaleWidth, scaleWidth);

					// translate the graphics instance as appropriate
		AffineTransform trans = AffineTransform.getTranslateInstance(translateX, translateY);
		// The translation is zero, so the page is scaled from the top-left corner of the printable
		// area.
		trans.concatenate(scaleTrans);

		if (g instanceof Graphics2D) {
			((Graphics2D)g).transform(trans);

		  RenderingHints rh =
				new RenderingHints(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
			rh.put(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			rh.put(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			rh.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			rh.put(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);
			rh.put(RenderingHints.KEY_DITHERING,
						RenderingHints.VALUE_DITHER_DISABLE);
			((Graphics2D)g).setRenderingHints(rh);
		}

		// printAll paints the panel and all its children into the already scaled graphics.
		printAll(g);

		return PAGE_EXISTS;
	}

	/**
	 * Cache for the PieceOfPaper class, filled on first use by willOverflow or splitAtOverflow.
	 */
	static java.lang.Class pieceOfPaperClass;

	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		}
			catch (java.lang.ClassNotFoundException e) {
				// A missing class becomes an Error rather than a checked exception, so callers
				// need no try block.
				throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
