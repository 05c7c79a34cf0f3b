package ncase.tree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import ncase.util.ListFields;
import ncase.util.NCaseUI;

/**
* The Patient List Entry Renderer renders the text and icons in each of the 
* QueryListEntry components in the QueryList.
*/

public class PatientListEntryRenderer extends JComponent 
{
	private static final int LAST_LEAF_MARGIN = 8;
	private static final int RESULT_GAP = 8;
	private static final int EMPTY_FIELD_WIDTH = 8*16;

	/** The model includes the query properties. */
	protected QueryListModel model;
	/** Hyperlinks */
	protected static String[] hyperLink = {"Find all related Studies","List Series"};
	/** The (query) text of this entry, from which the field values are resolved. */
	protected String text;
	/** If true means this is a new entry. */
	protected boolean newEntry;
	/** If true means this is an unread entry */
	protected boolean unRead;
	/** If true, draw vertical lines. */
	protected boolean drawVerticalLines;
	/** If true, draw horizontal lines. */
	protected boolean drawHorizontalLines;
	/** If true, draw in multiple lines. */
	protected boolean multiLine = false;
	/** Margins for text and borders */
	public int margin = 4;
	/** 
	* If true, and drawHorizontalLines is true, then
	* draw a line at the top of this component.
	*/
	protected boolean isFirstEntry;
	/** 
	* If true, the last entry gets an extra space at its bottom.
	*/
	protected boolean isLastEntry;
	/** How much extra height to leave after the bottom white space. */
	protected int extraHeight = 0;
	/** is true, allow icons for the item if they are avaiulable */
	protected boolean iconsEnabled;
	/** If true, the generated icons are transparent. */
	protected boolean transparentIcon;
	/** The background colour for icons. */
	protected Color iconBg;
	/** The colour depth-scale of the generated icons. */
	protected int iconScale;
	/** Horizontal Size of the icon and the gap around it */
	public int iconWidth;
	public int iconHeight;
	public int iconHGap;
	public int iconVGap;
	/** if true, display the progress indicator. */
	protected boolean showProgress;
	/** If displaying the progress indicator, this is the current percentage. */
	protected int percent;
	/** Used only for instances of the main tree. */
	protected int children;
	/** Used only for instances of the main tree. */
	protected double queryTime;
	/** Previous created icons are stored here. */
	protected Hashtable iconCache;
	/** The font for displaying the text (updated with the parent component's font). */
	protected Font font;
	protected Font unReadFont;
	protected Font linkFont;
	/** Used to for displaying Entries without Model fields. */
	protected Font titleFont;
	/** The background colour at the bottom of the title gradient. */
	protected Color titleBgColor;
	/** The background colour at the top of the title gradient. */
	protected Color titleBgGradient;
	/** The colour used for displaying new entries (should be different 
	 * from the default foreground colour) 
	 */
	 protected Color newTextColor = Color.red;
	 /** The parent component dimensions (used to make this wider */
	 protected Dimension parentSize = null;

	/**
	* Creates a Patient List Entry Renderer
	*/
	public PatientListEntryRenderer() {
		iconCache = new Hashtable();

		setFont(NCaseUI.getFont("PatientTree.font",Font.decode("ariel-plain-12")));

		drawVerticalLines = NCaseUI.getBoolean("PatientTree.showVerticalLines");
		drawHorizontalLines = NCaseUI.getBoolean("PatientTree.showHorizontalLines");

		setOpaque(false);

		//Icon
		iconsEnabled = true;
		iconWidth = NCaseUI.getInteger("PatientTree.thumbnailWidth");
		if (iconWidth <= 0) iconWidth = 24;
		iconHeight = NCaseUI.getInteger("PatientTree.thumbnailHeight");
		if (iconHeight <= 0) iconHeight = 24;
		iconHGap = NCaseUI.getInteger("PatientTree.thumbnailHGap",2);
		iconVGap = NCaseUI.getInteger("PatientTree.thumbnailVGap",2);
		iconBg = NCaseUI.getColor("PatientTree.backgroundColor",new Color(15263976));
		iconScale = NCaseUI.getInteger("PatientTree.thumbnailColorScale",2);
		transparentIcon = NCaseUI.getBoolean("PatientTree.thumbnailTransparent",true);

		//title Colours
		titleBgColor = NCaseUI.getColor("PatientTree.titleBackgroundColor", new Color(137,167,201));
		titleBgGradient = new Color(232,233,254);
	}

	/**
	* If true, and drawHorizontalLines is true, then
	* draw a line at the top of this component.
	*/
	public void setIsFirstEntry( boolean b ) {
		isFirstEntry = b;
	}
	/**
	* If true, the last entry gets an extra space at its bottom.
	*/
	public void setIsLastEntry( boolean b ) {
		isLastEntry = b;
	}
	
	/**
	* If true, then draw in multiple lines.
	*/
	public void setIsMultiLine( boolean b ) {
		multiLine = b;
	}
	public boolean getIsFirstEntry() { return isFirstEntry; }
	public boolean getIsLastEntry() { return isLastEntry; }
	/** Used only for instances of the main tree. */
	public void setNumEntries( int i ) { children = i; }
	/** How much extra height to leave after the bottom white space. */
	public void setExtraHeight( int i ) {
		extraHeight = i;
	}

	/** Used only for instances of the main tree. */
	public void setQueryDuration( double d ) { queryTime = d; }

	/** If true, allow icons for the item if they are avaiulable */
	public void setIconsEnabled(boolean b) { iconsEnabled = b; }

	/** If displaying the progress indicator, this is the current percentage. */
	public void showProgress( boolean b, int i ) {
		showProgress = b;
		percent = i;
	}

	/** The query model is needed for resolving header fields and thumbnails. */
	public void setModel (QueryListModel m) { model = m; }
	/** The query model is needed for resolving header fields and thumbnails. */
	public QueryListModel getModel () { return model; }
	/** The (query) text of this entry, from which the field values are resolved. */
	public String getText () { return text; }

	/** See text field. */
	public void setText (String s) { text = s; }	
	/** Set the true if this is a new entry. */
	public void setIsNewEntry (boolean b) { newEntry = b; }	
	/** is this entry unread */
	public void setIsUnRead (boolean b) {unRead = b;}
	
	/**
	* Returns the default action of this entry's thumbnail, or null.
	*/
	public String getAction() {
		if (iconsEnabled) {
			Thumbnail icn = getThumbnail();
			if (icn==null) return null;
			return icn.getDefaultAction();
		}
		else return null;
	}

	/** Returns the model's menu for this entry, or the icon's menu
	* if the position is over the icon, else null. 
	*/
	public JPopupMenu getMenu(int px, int py, int fieldW, int fieldH) {
		//first try the model in case it implements a menu
		if (model instanceof MenuSource) {
			JPopupMenu menu = ((MenuSource)model).getMenu(text);
			if (menu != null) return menu;
		}
		// instead obtain an icon for this mouse position
		if (iconsEnabled) {
			Thumbnail icn = getThumbnail();
			if (icn==null) return null;
			// Only a point inside the icon column, within the gaps, returns the thumbnail's menu.
			if (px >= iconHGap && px < iconWidth+iconHGap
			&& py >= iconVGap && py < fieldH-iconVGap) return icn.getMenu();
		}
		return null;
	}

	/** Update the font for this component and the derived fonts. */
	public void setFont(Font f)
	{
		super.setFont(f);
		// Setting the same font again keeps the derived fonts; null leaves the previous fonts in
		// place.
		if (f==null || f==font) return;
		font = f;
		// The unread font is bold and one point larger; the link and title fonts are bold and two
		// points larger.
		unReadFont = font.deriveFont(Font.BOLD,f.getSize()+1);
		linkFont = font.deriveFont(Font.BOLD,font.getSize()+2);
		titleFont = font.deriveFont(Font.BOLD,font.getSize()+2);
	}

	/** is the mouse over a link */
	public boolean isOverLink (int x, int y) {
		if(multiLine==false)
			return false;
		if(containsLinks()==false)
			return false;
		if(getMultiLineBounds(0).contains(x,y)) //is within list entry
			return true;
		try {
			// The links sit on the line after the last text line, so the line count is the link
			// index passed in.
			if(getMultiLineBounds( (getMultiLineStrings(getText(),model.getFields()).length)).contains(x,y)) // within links
			{
				FontMetrics links = getFontMetrics(font);
				int pastX = getMultiLineBounds( (getMultiLineStrings(getText(),model.getFields()).length)).x;
				for(int i=0;i<hyperLink.length;i++)
				{
					int w = links.stringWidth(hyperLink[i]);
					// The first link hit returns at once; a point between or after the links falls
					// through to false.
					if(x >= pastX && x < pastX+w ) //on returns true
						return true;
					else
					{
						// The gap between the links is the width of five spaces, matching the "
						// " used when drawing them.
						pastX = pastX+w+links.stringWidth("     ");
					}
				}
			} 
			else
				return false;
		} catch (Exception eep) {eep.printStackTrace();}
		return false;
	}
	/** Gets the mouse over a link index */
	public int getLinkIndex (int x, int y) {
		if(multiLine==false)
			return -1;
		if(containsLinks()==false)
			return -1;
		if(getMultiLineBounds(0).contains(x,y)) //is within list entry
			return 0;
		try {
			if(getMultiLineBounds( (getMultiLineStrings(getText(),model.getFields()).length)).contains(x,y)) // within links
			{
				FontMetrics links = getFontMetrics(font);
				int pastX = getMultiLineBounds( (getMultiLineStrings(getText(),model.getFields()).length)).x;
				for(int i=0;i<hyperLink.length;i++)
				{
					int w = links.stringWidth(hyperLink[i]);
					if(x >= pastX && x < pastX+w ) //on returns true
						return i+1; //0 = List entry;
					else
					{
						pastX = pastX+w+links.stringWidth("     ");
					}
				}
			}
			else
				return -1;
		} catch (Exception eep){eep.printStackTrace();}
		return -1;
	}
	
	/** gets the bounds for each link */
	private Rectangle getMultiLineBounds(int linkIndex) {

		Dimension d = getSize();
        String s = getText();
		Font f = font;
		if (unRead) f = unReadFont;
		FontMetrics fm = getFontMetrics(f);

		int h = fm.getHeight();

		// One LAST_LEAF_MARGIN is always taken off, and the last entry loses a second one, as in
		// multiLineRenderer, so hit areas match the drawn layout.
		d.height-=LAST_LEAF_MARGIN;
		if (isLastEntry) d.height-=LAST_LEAF_MARGIN;
		Rectangle bounds = new Rectangle(0,0,d.width,d.height);
		//	offset for icon
		int posX = margin;
		int posY = 0;

		// Unlike the painter, this offsets for the icon whenever icons are enabled, even when no
		// thumbnail exists.
		if (iconsEnabled && model!=null) {
			posX = iconHGap+margin+iconWidth;
			posY = iconVGap+iconHeight;
		}

		int cy;
		if (posY>0) {
			cy = posY - fm.getDescent();
		}
		else {
			cy = h;
		}

		ListFields fields = null;
		if (model!=null) fields = model.getFields();
		if (containsLinks()) {
			String[] textStrings = getMultiLineStrings(s, fields);
			if (textStrings == null || textStrings.length < 1)
				return bounds;
			//titles aren't "model fields", must be displayed in 
			//"title"-font so don't depend on the model's getFieldWidth();

			FontMetrics fm1;
            // canDisplayUpTo returns -1 when every character can be shown; a value of 0 or more
            // means the font needs a substitute.
            if(linkFont.canDisplayUpTo(textStrings[0]) >= 0){
                fm1 = getFontMetrics(NCaseUI.getCapableFont("PatientTree.font",textStrings[0],linkFont));
            }else{
                fm1 = getFontMetrics(linkFont);
            }

			bounds.x = posX;
			bounds.y = cy - fm1.getHeight();
			bounds.height = fm1.getHeight();
			bounds.width = fm1.stringWidth(textStrings[0]);

			if (linkIndex==0) {
				return bounds;
			}
			// This is the same as cy+6: the second line starts 6 pixels below the title baseline.
			bounds.y = cy+fm1.getHeight()+6-fm1.getHeight();
			bounds.x = margin;

			fm1 = getFontMetrics(font);
			// Each later line adds h+2 and only the width of the last line reached is kept; the
			// multi-line painter spaces its first text line by h+8.
			for (int index = 1; index < textStrings.length; index++) {
				if (index>linkIndex) {
					return bounds;
				}
				bounds.y += h+2;
				bounds.width = fm1.stringWidth(textStrings[index]);
			}
			// When linkIndex is past the text lines, the bounds cover both links and their
			// five-space gap.
			bounds.width = fm1.stringWidth(
				hyperLink[0]+"     "+hyperLink[1]);
		}
		return bounds;
	}
	private boolean containsLinks() {
		ListFields fields = null;
		if (model!=null) fields = model.getFields();
		String s = getText();
		if (fields != null && s != null) {
			// The same list of processes as the painter, but without "Merged", so merged lists
			// render the layout yet report no links.
			if (model.getQueryProcess().startsWith("dicom") || model.getQueryProcess().equals("ecat")
			|| model.getQueryProcess().equals("interfiles") || model.getQueryProcess().startsWith("sql") 
			|| model.getQueryProcess().startsWith("hl7") || model.getQueryProcess().startsWith("pj")
			|| model.getQueryProcess().equals("LocalDB") )
			{
				return true;
			} else
				return false;
		}
		else
			return false;
	}

	/** The basic component method. */
	public void paint(Graphics g) 
	{
		if (multiLine) multiLineRenderer( g );
		else singleLineRenderer( g );
	}

	/** The method for rendering the component on multiple lines. */
	public void multiLineRenderer(Graphics g) 
	{
		String s = getText();
		Font f = font;
		if (unRead) f = unReadFont;
		g.setFont(f);
		FontMetrics fm = getFontMetrics(f);

		int h = fm.getHeight();

		Dimension d = getSize();
		if (isLastEntry) d.height-=LAST_LEAF_MARGIN;
		d.height-=LAST_LEAF_MARGIN;
		g.setColor(getBackground());
		g.fillRect(0,0,d.width,d.height);
		Color textColor = getForeground();
		if (newEntry && !unRead) textColor = newTextColor;
		// The lines are drawn in the foreground colour, while textColor is kept for the text.
		g.setColor(getForeground());
		if (drawVerticalLines) {
			g.drawLine(0,0,0,d.height-1);
		}
		if (drawHorizontalLines) {
			if (isFirstEntry) g.drawLine(0,0,d.width-1,0);
			g.drawLine(0,d.height-1,d.width-1,d.height-1);
		}

		Thumbnail icn = null;
		//	offset for icon
		int posX = margin;
		int posY = 0;

		if (iconsEnabled && model!=null) {
			icn = getThumbnail();
			if (icn!=null) {
				Image im = icn.getImage();
				if (im != null) {
					g.drawImage(im,margin,iconVGap,iconWidth,iconHeight,null);
				}
				else {
					icn.setPreferredSize(new Dimension(iconWidth, iconHeight));
					icn.paintIcon(this,g,margin,iconVGap);
				}
				// Text moves right and below the icon only when a thumbnail exists.
				posX = iconHGap+margin+iconWidth;
				posY = iconVGap+iconHeight;
			}
		}

		int cy;
		if (posY>0) {
			// The first baseline sits so that the descent of the text ends level with the bottom
			// of the icon.
			cy = posY - fm.getDescent();
		}
		else {
			cy = h;
		}

		ListFields fields = null;
		if (model!=null) fields = model.getFields();
		if (fields != null && s != null) 
		{
			if ( model.getQueryProcess().startsWith("dicom") || model.getQueryProcess().equals("ecat")
			|| model.getQueryProcess().equals("Merged")|| model.getQueryProcess().equals("interfiles")
			|| model.getQueryProcess().startsWith("sql") || model.getQueryProcess().startsWith("hl7") 
			|| model.getQueryProcess().startsWith("pj") || model.getQueryProcess().equals("LocalDB"))
			{
				String[] textStrings = getMultiLineStrings(s, fields);
				if (textStrings == null || textStrings.length < 1) return;
				//titles aren't "model fields", must be displayed in 
				//"title"-font so don't depend on the model's getFieldWidth();

				FontMetrics fm1;
				g.setColor(Color.blue);
            if (linkFont.canDisplayUpTo(textStrings[0]) >= 0) {
                 Font fo = NCaseUI.getCapableFont("PatientTree.font",
                                                    textStrings[0], linkFont);
                g.setFont(fo);
                fm1 = getFontMetrics(fo);
            } else {
                g.setFont(linkFont);
                fm1 = getFontMetrics(linkFont);
            }


                g.drawString(textStrings[0], posX, cy);
				g.drawLine(posX, cy, posX + fm1.stringWidth(textStrings[0]), cy);

				// The space of 6 matches the h+6 used per line in getMultiLinePreferredSize.
				cy = cy+(h+6);

				int secondLinePosX = margin;
				// start of the second line after the status icons, 0 if none
				int propWidth = 0;
				if(model.getStatusField()>=0)
				{
					String status = model.getStatus(s);
					if(status!=null)
					{
						Icon[] icons =  model.getStatusIcons(status);
						if(icons!=null)
						{
							// propWidth starts at the left margin and grows by each icon width
							// plus 2, so the first text line starts after the icons.
							propWidth = secondLinePosX;
							for(int ii=0;ii<icons.length;ii++)
							{
								if(icons[ii]!=null)
								{
									icons[ii].paintIcon(this,g,propWidth,cy-h);
									propWidth += icons[ii].getIconWidth()+2;
								}
							}
						}
					}
				}
				g.setColor(textColor);
				g.setFont(f);
				for (int i = 1; i < textStrings.length; i++) 
				{
					int startXPos = margin;
					if(propWidth>0)
					{ 
						startXPos = propWidth;
						// Only the first text line is shifted right by the status icons.
						propWidth = 0;
					}
					// The first text line after the title uses the bold link font and gets 8 extra
					// pixels; later lines use the entry font with 2 pixels.
					if(i<2)
					{
						if(linkFont.canDisplayUpTo(textStrings[i])>=0)
						{
							Font fo = NCaseUI.getCapableFont("PatientTree.titlefont",
								textStrings[i], linkFont);							
							g.setFont(fo);
						}
						else
						{
							g.setFont(linkFont);
						}
						g.drawString(textStrings[i], startXPos, cy);
						cy += (h+8);
					}
					else
					{
						if(f.canDisplayUpTo(textStrings[i])>=0)
						{
							Font fo = NCaseUI.getCapableFont("PatientTree.titlefont",
								textStrings[i], f);							
							g.setFont(fo);
						}
						else
						{
							g.setFont(f);
						}
						g.drawString(textStrings[i], startXPos, cy);
						cy += (h+2);
					}
				}
                // Only these processes draw the two links, the same set that adds a line in
                // getMultiLinePreferredSize.
                if(model.getQueryProcess().endsWith("list_studies") || 
                   model.getQueryProcess().endsWith("study-root") ||
                   model.getQueryProcess().equals("ecat") ||
                   model.getQueryProcess().equals("LocalDB"))
                {
					g.setColor(new Color(0x229922));
                    String links = hyperLink[0]+"     "+hyperLink[1];
                    g.drawString(links, secondLinePosX, cy);
                }

			}
			else
			{
				drawFields( g, f, textColor, getForeground(), posX, cy, d, s, fields);
			}
		}
		else
		{
			// No Fields Choosen, display a Title
			if( s != null )
			{
				g.setFont(titleFont);
				FontMetrics fm1 = getFontMetrics(titleFont);
				Graphics2D g2d = (Graphics2D)g;
				// The gradient runs from titleBgGradient at the top to titleBgColor at the bottom
				// and repeats, since it is cyclic.
				g2d.setPaint(new GradientPaint(0,0,titleBgGradient,0,d.height,titleBgColor,true));
				g.fillRect(0,0,d.width,d.height);
				if(titleFont.canDisplayUpTo(s)>=0)
				{
					Font fo = NCaseUI.getCapableFont("PatientTree.titlefont",
						s, titleFont);							
					g.setFont(fo);
					fm1 = getFontMetrics(fo);
				}
				g.setColor(textColor);
				g.drawString(s, posX,cy);
				posX = posX+fm1.stringWidth(s)+RESULT_GAP;
				g.setFont(f);
				fm = getFontMetrics(f);
				if (children>0) {
					String res = "Result";
					if (children>1) res += "s";
					String s1 = children+" "+NCaseUI.getTranslation(res);
					if (queryTime>0) {
						s1 = s1+" "+NCaseUI.getTranslation("in")+" "+queryTime+" "+NCaseUI.getTranslation("Secs");
					}
                    if(f.canDisplayUpTo(s1)>=0){
                        Font fo = NCaseUI.getCapableFont("PatientTree.titlefont",
                                            s1, f);
                        g.setFont(fo);
                        fm = getFontMetrics(fo);
                    }
					g.drawString(s1, posX + RESULT_GAP, cy);
					posX = posX+fm.stringWidth(s1)+RESULT_GAP*2;
				}
				// A percentage outside 0 to 99 hides the bar, so a finished query shows none.
				if (showProgress && percent>=0 && percent<100) {
					int pbWidth = 200;
					// The bar is at most 200 wide and is clipped to the space left; if no space is
					// left, nothing is drawn.
					if (pbWidth>d.width-posX) pbWidth = d.width-posX;
					if (pbWidth>0) {
						g.setColor(Color.darkGray);
						int pbHeight = 6;
						g.drawRect(posX,cy-pbHeight,pbWidth,pbHeight);
						// The fill is in proportion, e.g. 45% of 200 fills 90 pixels; the integer
						// division rounds down.
						int pbProg = (percent*pbWidth)/100;
						g.fillRect(posX,cy-pbHeight,pbProg,pbHeight);
						g.setColor(textColor);
						g.drawString(""+percent+"%",posX+pbWidth+4,cy);
					}
				}
			}
		}
	}
	/** The method for rendering the component on a single line. */
	public void singleLineRenderer(Graphics g) 
	{
		String s = getText();
		Font f = font;
		if (unRead) f = unReadFont;
		g.setFont(f);
		FontMetrics fm = getFontMetrics(f);

		int h = fm.getHeight();
		Dimension d = getSize();
		// The return value is not used; the call only lays out the size.
		getPreferredSize();
		/* raise the divider by a fixed amount, ignoring the setting of LAST_LEAF_MARGIN */
		if (isLastEntry) d.height-=8;
		// The text is centred vertically: for d.height 30, h 16 and descent 4, cy = 30-(4+7) = 19.
		int cy = d.height-(fm.getDescent()+(d.height-h)/2);

		//clear the background
		g.setColor(getBackground());
		//	correction for icons
		int iconOffset = 0;
		Thumbnail icn = null;
		if(iconsEnabled && model!=null)
		{
			icn = getThumbnail();
			if(icn!=null)
			{
				iconOffset = iconWidth;
			}
		}			
		// The icon column is left unpainted so that the thumbnail area shows the parent.
		g.fillRect(iconOffset,0,d.width-iconOffset,d.height);

		Color textColor = getForeground();
		if (newEntry && !unRead) textColor = newTextColor;

		ListFields fields = null;
		if (model!=null) fields = model.getFields();
		int offset = 0;
		if (iconsEnabled && icn!=null) {
			int w = iconWidth-iconHGap*2;
			int hh = d.height-iconVGap*2;
			int iy = iconVGap;
			// The icon is kept no taller than it is wide and is centred vertically.
			if (hh>w) {
				hh = w;
				iy = (d.height-hh)/2;
			}
			Image im = icn.getImage();
			if (im != null) {
				g.drawImage(im,iconHGap,iy,w,hh,null);
			}
			else {
				icn.setPreferredSize(new Dimension(w, hh));
				icn.paintIcon(this,g,iconHGap,iy);
			}
		}
		// The text is offset by the icon width whenever icons are enabled, even with no thumbnail,
		// so the columns line up.
		if (iconsEnabled) {
			offset+=iconWidth;
		}
		// With no fields, the entry is drawn as a title line with the result count and the
		// progress bar.
		if (model==null || fields == null || fields.getNumberOfFields()<1) {
			if (s != null) {
				g.setColor(textColor);
				if(f.canDisplayUpTo(s)>=0)
				{
					Font fo = NCaseUI.getCapableFont("PatientTree.font",
						s, f);							
					g.setFont(fo);
					fm = getFontMetrics(fo);
				}
				g.drawString(s, margin+offset,cy);
				offset += fm.stringWidth(s)+RESULT_GAP;
			}
			if (children>0) {
				//	style code for result listing
				g.setColor(textColor);
				String s1 = ""+children+" ";
				if(children!=1) {
					s1 += NCaseUI.getTranslation("Results");
				}
				else
				{
					s1 += NCaseUI.getTranslation("Result");					
				}

				if (queryTime>0) {
					s1 = s1+" "+NCaseUI.getTranslation("in")+" "+queryTime+" "+NCaseUI.getTranslation("Secs");
				}
				if(f.canDisplayUpTo(s1)>=0)
				{
					Font fo = NCaseUI.getCapableFont("PatientTree.titlefont",
						s1, f);							
					g.setFont(fo);
					fm = getFontMetrics(fo);
				}
				g.drawString(s1, margin+offset, cy);
				offset += fm.stringWidth(s1)+RESULT_GAP;
			}
			if (showProgress && percent>=0 && percent<100) {
				int pbWidth = 200;
				if (pbWidth>d.width-offset) pbWidth = d.width-offset;
				if (pbWidth>0) {
					g.setColor(Color.darkGray);
					int pbHeight = 6;
					g.drawRect(margin+offset,cy-pbHeight,pbWidth,pbHeight);
					int pbProg = (percent*pbWidth)/100;
					g.fillRect(margin+offset,cy-pbHeight,pbProg,pbHeight);
					g.setColor(textColor);
					g.drawString(""+percent+"%",margin+offset+pbWidth+4,cy);
				}
			}
			return;
		}
		g.setColor(getForeground());
		if (drawVerticalLines) {
			g.drawLine(iconOffset,0,iconOffset,d.height-1);
		}
		if (drawHorizontalLines) {
			if (isFirstEntry) g.drawLine(iconOffset,0,d.width-1,0);
			g.drawLine(iconOffset,d.height-1,d.width-1,d.height-1);
		}
        
		drawFields( g, f, textColor, getForeground(), offset, cy, d, s, fields);

	}
	/**
	* Renders the value of each visible field of s in its own column,
	* starting at offset.
	*/
	private void drawFields( Graphics g, Font f, Color textColor, Color lineColor, int offset, int baseLine, Dimension d, String s, ListFields fields )
	{
		int st = getUnitWidth();

		int countFields = fields.getNumberOfFields();
		int statusField = model.getStatusField();

		int endScalable = offset;
		FontMetrics fm0 = getFontMetrics(f);
		int width = 0;
		boolean utf8is2 = false;
		// Font substitution is only tried on runtimes of version 1.4 or later.
		if(NCaseUI.jvmIsAtLeast(1.4))
		{
			utf8is2 = true;
		}
		for( int m=0;m<countFields;m++)
        {
			if( fields.getFieldVisible(m) )
			{
				String fText = fields.getFieldDisplayVal( s, m);
				if( fText != null )
				{
					FontMetrics fm;
					if(utf8is2 && f.canDisplayUpTo(fText)>=0) //non-negative meaning not all text can be rendered to currentFont
					{
						Font fo = NCaseUI.getCapableFont("PatientTree.font",
							fText,f);							
						g.setFont(fo);
						fm = getFontMetrics(fo);
					}
					else
					{
						g.setFont(f);
						fm = getFontMetrics(f);
					}
					// The last field takes all the width left, so its column reaches the right
					// edge.
					if( m == countFields-1 )
					{
						width = d.width - endScalable;
					}
					else
					{
						width = fields.getPreferredFieldWidth(m);
						if (width<=0) {
							// If no width in pixels is set, the width is the field length times
							// the width of 'N'.
							width = fields.getPreferredFieldLength(m) * st;
						}
					}	
					if (fText != null && fText.length()>0) {
						String status;
						Icon[] icons;
						// The status field shows its icons in place of its text, and only when the
						// status has icons.
						if (m == statusField && (status = model.getStatus(s)) != null
						&& (icons = model.getStatusIcons(status)) != null) {
							int ofst = 0;
							int oo = endScalable+margin;
							for(int ii=0;ii<icons.length;ii++)
							{
								if(icons[ii]!=null)
								{
									// The icons sit on the bottom edge, raised by twice the
									// vertical gap.
									icons[ii].paintIcon(this,g,oo,d.height-iconVGap*2-icons[ii].getIconHeight());
									oo += icons[ii].getIconWidth()+2;
								}
							}
						}
						else {
							g.setColor(textColor);
							String bit = fText;
							int l = bit.length();
							// The text is cut one character at a time, ending with "..", until it
							// fits; if even the empty prefix does not fit, it stops with "..".
							while (true) {
								int w = fm.stringWidth(bit);
								if (w <= width || l <1) break;
								bit = fText.substring(0,--l)+"..";
							}
							g.drawString(bit, endScalable+margin, baseLine);
						}
					}
					// A field with a null value is skipped and does not advance the columns, but
					// an empty value keeps its column.
					endScalable = endScalable+width;
					if (drawVerticalLines) {
						g.setColor(lineColor);
						g.drawLine(endScalable-1,0,endScalable-1,d.height-1);
					}
				}
			}
		}
	}

	/** Sets whether both the vertical and the horizontal lines are drawn. */
	public void setShowBorder(boolean b) {
		drawHorizontalLines = drawVerticalLines = b;
	}
	/** Clear the cache of Icons currently held in memory. */
	public void clearCache() {
		iconCache.clear();
	}
	/** Find the width of a single character using the current font. */
	public int getUnitWidth() {
		int w = 12;
		if (font!=null) {
			try {
				FontMetrics fm = getFontMetrics(font);
				// The width of 'N' stands in for a wide character; 12 is used when there is no
				// font or the metrics fail.
				w = fm.charWidth('N');
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return w;
	}
	/** Returns the text of this entry if set. */
	public String toString() {
		if (text!=null) return text;
		return super.toString();
	}
	/**
	* Return the preferred size allows space for the icon if this
	* component is set to display icons.
	*/
	public Dimension getPreferredSize() {
		if (multiLine) return getMultiLinePreferredSize();
		else return getSingleLinePreferredSize();
	}

	/** Return the preferred size when multiline rendering is enabled */
	public Dimension getMultiLinePreferredSize() {
		FontMetrics fm = getFontMetrics(font);
		int h = fm.getHeight();
		int unitWidth = getUnitWidth();

		if (model==null && children>0) {
			Dimension d;
			if (text!=null) {
				// The title entry of the main tree is its text width plus 256 for the result count
				// and the progress bar.
				d = new Dimension(margin+unitWidth*text.length()+256,h+8);
			} else {
				d = new Dimension(margin+256,h+8);
			}
			d.height+=LAST_LEAF_MARGIN;
			if (isLastEntry) d.height+=LAST_LEAF_MARGIN;
			//	adjust horiz. width for precise line rendering
			if (parentSize!=null && parentSize.width>d.width) {
				d.width = parentSize.width;
			}

			return d;
		}

		Dimension d = new Dimension(margin+unitWidth*120+64,64);
		
		int lines = 1;
		ListFields fields = null;
		if (model!=null) fields = model.getFields();
		String s = getText();
		if (fields != null && s != null) {
			if (model.getQueryProcess().startsWith("dicom")
			|| model.getQueryProcess().equals("ecat")|| model.getQueryProcess().equals("Merged")
			|| model.getQueryProcess().equals("interfiles")
			|| model.getQueryProcess().startsWith("sql") || model.getQueryProcess().startsWith("hl7") 
			|| model.getQueryProcess().startsWith("pj") || model.getQueryProcess().equals("LocalDB")) {
				String[] textStrings = getMultiLineStrings(s, fields);
				if (textStrings != null) lines = textStrings.length;
				if (model.getQueryProcess().endsWith("list_studies") || model.getQueryProcess().endsWith("study-root")
				|| model.getQueryProcess().equals("ecat") || model.getQueryProcess().equals("LocalDB")) {
					lines++;
				}
			}
		}
		// icon
		if (iconsEnabled) {
			// iconHGap is added here, not iconVGap.
			d.height = iconHeight+iconHGap;
		}
		else
			d.height = h+6;
		if(lines>1)
		{
			// Each line after the first adds h+6, and 3 or more lines add 8 more, which is more
			// room than the painter's spacing needs.
			d.height += ((lines-1)*(h+6));
			if(lines>2) {
				d.height += 8;
			}
		}
		d.height+=LAST_LEAF_MARGIN;
		if (isLastEntry) d.height+=LAST_LEAF_MARGIN;
		return d;
	}

	/** Return the preferred size when multiline rendering is disabled */
	public Dimension getSingleLinePreferredSize() {
		FontMetrics fm2 = getFontMetrics(font);
		int height = fm2.getHeight()+8;

		int unitWidth = getUnitWidth();

		//	the entry width
		Dimension d;
		if (model!=null && model.getFields()!=null)
		{
			ListFields fields = model.getFields();
			// The width is taken from the fields' preferred widths in units of getUnitWidth.
			int width = fields.getPreferredTotalWidth(unitWidth,0);
			d = new Dimension(width,height);
		}
		else
		{
			if (text!=null) {
				d = new Dimension(margin+unitWidth*text.length()+256,height);
			} else {
				d = new Dimension(EMPTY_FIELD_WIDTH,height);
			}
		}

		if (iconsEnabled) {
			d.width+=iconWidth;
			// The row is made tall enough for the icon plus 2 pixels.
			if (iconHeight+2>d.height) d.height = iconHeight+2;
		}
		if (isLastEntry)
		{
			d.height += 8;
		}
		if (model==null && children>0)
		{
			// Room is made for the result count: six character units, plus 256 when the progress
			// bar shows.
			d.width += unitWidth*6;
			if (showProgress) d.width += 256;
			d.height += extraHeight;
		}
		return d;
	}

	/** If enabled, this returns a thumbnail for the current text, else return null. */
	private Thumbnail getThumbnail() {
		if (text == null || model == null) return null;
		Thumbnail ret = null;
		try {
			// The key joins the process and the text, so the same text under different processes
			// is cached apart; only non-null thumbnails are cached, so a miss asks the server
			// again.
			String key = model.getQueryProcess() + "=" + text;
			ret = (Thumbnail)iconCache.get(key);
			if (ret!=null) return ret;
			ThumbnailServer tns = model.getThumbnailServer();
			if (tns!=null) {
				// These settings are pushed to the shared server just before each request.
				tns.setThumbnailTransparent(transparentIcon);
				tns.setThumbnailBackground(iconBg);
				tns.setThumbnailColorScale(iconScale);
				ret = tns.getThumbnail(model.getQueryProcess(), text, model.getFields());
				if (ret!=null) iconCache.put(key,ret);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/** gets the individual strings for each fields */
	private String[] getMultiLineStrings (String s, ListFields fields) {
		//resulting array of strings
		String [] result = null;
		//the field not to pass to buffers
		Vector skipfields = new Vector();
		//descriptive fields
		String [] titles = 
			{"Patient Name","DOB","Sex","Patient ID"};
		//check if first field is present
		if(fields.getFieldIndex(titles[0])>=0) {
			//Patient Text
			result = new String[1];
			//Gender
			int index = fields.getFieldIndex(titles[2]);
			String sexTxt = "";
			if(index >= 0) {
				sexTxt = fields.getFieldDisplayVal(s,titles[2]);
				// The value of a field that is present is assumed to be non-null; an empty value
				// is left out instead of showing "()".
				if(sexTxt.length()>0) {
					sexTxt = "("+NCaseUI.getTranslation(sexTxt)+")";
				}
			}
			//DOB
			index = fields.getFieldIndex(titles[1]);
			String dobTxt = "";
			if(index >= 0) {
				dobTxt = fields.getFieldDisplayVal(s,titles[1]);
				if(dobTxt.length()>0) {
					dobTxt = NCaseUI.getTranslation("DOB")+":"+dobTxt;
				}
			}
			//patient id
			index = fields.getFieldIndex(titles[3]);
			String pidTxt = "";
			if(index >= 0) {
				pidTxt = fields.getFieldDisplayVal(s,titles[3]);
				if(pidTxt.length()>0) {		
					// For GB the ID is labelled as the NHS Number unless "ris.primaryid.usenhs" is
					// set to false.
					if (NCaseUI.isGB()
					&& NCaseUI.getBoolean("ris.primaryid.usenhs",true)) {
						//NHS Number
						pidTxt = NCaseUI.getTranslation("NHS Number")
								+":"+pidTxt;
					}
					else {
						pidTxt = NCaseUI.getTranslation("ID")+":"+pidTxt;
					}
				}
			}
			// Empty parts still leave their spaces, so a name with no sex, DOB or ID ends in three
			// spaces.
			result[0] = fields.getFieldDisplayVal(s,titles[0])+" "
								+sexTxt+" "+dobTxt+" "+pidTxt;
			// The four patient fields are skipped later whether or not each was found, so none of
			// them repeats on the remaining lines.
			for(int i=0;i<titles.length;i++) skipfields.addElement(titles[i]);
		}
		//paired fields
		String [][] lead = {
			{"Study Description","Procedure","Study Date","Study Time"},
			{"Accession Number","Modalities"}
			};

		// Each group becomes one line, with values two spaces apart; a group with no visible
		// fields adds no line.
		for (int i=0;i<lead.length;i++) {
			String txt = "";
			String [] pair = lead[i];
			for(int j=0;j<pair.length;j++) {
				int index = fields.getFieldIndex(pair[j]);
				if(index >= 0 && fields.getFieldVisible(index)) {
					if(txt.length()>0) { //if not first one the leave a gap
						txt = txt + "  ";
					}
					//add the result
					txt += fields.getFieldDisplayVal(s,pair[j]);
					//remember to skip later
					skipfields.addElement(pair[j]);
				}
			}
			//if the paired fields that were found
			//a new line is required
			if(txt.length()>0) {
				// The result grows one element at a time, so its length is always the number of
				// lines built so far.
				if (result == null) {
					result = new String[1];
					result[0] = txt;
				} else {
					String [] tmp = new String[result.length+1];
					System.arraycopy(result,0,tmp,0,result.length);
					tmp[result.length] = txt;
					result = tmp;
				}
			}
		}

		String result1text = "";
		//for each of the fields put them into result
		for (int i=0; i<fields.getNumberOfFields();i++) {
			if( fields.getFieldVisible(i)
			&& model.getStatusField()!=i ) {
				String key = fields.getFieldName(i);
				//if item not already done then append it
				if(!(skipfields.contains(key))) {
					String val = fields.getFieldDisplayVal(s,key);
					// Blank values are dropped, so a field with no value adds neither its label
					// nor a separator.
					if(val.trim().length()<1) continue;
					if(result1text.length()==0) {
						// Only the first item on a line gets this label mapping; later "Other
						// Patient IDs" items and items that start a new line are only translated.
						if("Other Patient IDs".equalsIgnoreCase(key)) {
							key = NCaseUI.getPrincipleOtherIDName(key);
							result1text += key+":"+val;
						} else {
							result1text += NCaseUI.getTranslation(key)+":"+val;
						}
					} else {
						// The 8 allows for the separator of seven spaces and the colon, so a line
						// holds about 120 characters: with 100 characters already on the line, the
						// key "Modality" (8) and a value of 4 characters give 100+8+4+8 = 120,
						// which still fits; one more character starts a new line.
						if( (result1text.length() + key.length() + val.length() + 8) > 120 ) {
							//if first line in-place use new line
							if (result == null) {
								result = new String[1];
								result[0] = result1text;
							} else {
								String [] tmp = new String[result.length+1];
								System.arraycopy(result,0,tmp,0,result.length);
								tmp[result.length] = result1text;
								result = tmp;
							}
							result1text = NCaseUI.getTranslation(key)+":"+val;
						} else {
							result1text += "       "+NCaseUI.getTranslation(key)+":"+val;
						}
					}
				}
			}
		}
		//if some string was obtained
		if(result1text.length()>0) {
			//again if first line do this
			if (result == null) {
				result = new String[1];
				result[0] = result1text;
			} else {
				String [] tmp = new String[result.length+1];
				System.arraycopy(result,0,tmp,0,result.length);
				tmp[result.length] = result1text;
				result = tmp;
			}
		}
		// Null when no patient name, paired field or other visible value was found; callers test
		// for null or length below 1.
		return result;
	}
	/** The parent's size, used to widen the entry to the parent's width */
	public void setParentSize(Dimension ps) {
		parentSize = ps;
	}
	/** if null then use the text colour, otherwise highlight new entries with this colour */
	public void setNewTextColor (Color c) {
		// A null colour means new entries look like the others, using the foreground colour taken
		// at the time of this call.
		if (c == null) newTextColor = getForeground();
		else newTextColor = c;
	}
}
