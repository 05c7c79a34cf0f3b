/*
 * A Swing panel that draws one scheduled entry as a rounded, status-colored block in a time-based
 * diary column, with stacked text labels and drag strips at the top and bottom edges. setValues
 * stores the item and its time span, rebuilds the labels when the field count changes, fills them
 * and picks the background from the status string. paint then layers the background, a gradient, a
 * left status bar, the icon, a lock symbol, the children and the border from that state. Height
 * and vertical position come from the start and end minutes times pixels per minute, so
 * setTimeLimits or setValues must run before setPanelSize and setPanelLocation.
 */
package ncase.swing.schedule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.swing.Extender;
import ncase.swing.MouseHandler;
import ncase.tree.Thumbnail;
import ncase.util.DicomDict;
import ncase.util.DicomName;
import ncase.util.NCaseUI;

/**
  * Panel showing a single schedule item in the diary view.
  */
public class DiaryItem extends JPanel implements DiaryItemRenderer
	{
	//
	// Constants
	public static final int MIN_WIDTH_FOR_IMAGE=40;
	/**
	 * Panels at least this wide draw the lock 24 px at the top-right corner; narrower ones draw it
	 * 16 px at the left edge.
	 */
	public static final int MIN_WIDTH_FOR_LOCK=256;
	public static final int MIN_HEIGHT_FOR_IMAGE=12;
	
	private final static Font DefaultFont=new Font("Arial", Font.BOLD, 11);
	/**
	 * Label keys in display order; each string is a tag path passed to ScheduleItem.getString, and
	 * setValues creates one JLabel per entry.
	 */
	private static final String[] DEFAULT_FIELDS=
		{
		/* 0 */ "[0x0010][0x0010]",		// PatientName
		/* 1 */ "[0x0032][0x1060]",		// RequestedProcedureDescription
		/* 2 */ "[0x0008][0x0061]",		// ModalitiesInStudy
		/* 3 */ "[0x0008][0x0050]",		// AccessionNumber
		/* 4 */ "[0x0032][0x000a]"			// StudyStatusId
		};
		
		
	//
	// Private Variables
	private ScheduleItem attributes;
	/**
	 * Times are in minutes, since they are multiplied by pixPerMin; xLocation is the fixed
	 * horizontal position that setPanelLocation reuses.
	 */
	private int startTime, endTime, xLocation;

	private JLabel[] fields;
	private Image image=null;
	private Extender startExtender, endExtender;
	private MouseHandler stretchHandler, selectHandler;
	/**
	 * When false, paint draws nothing at all.
	 */
	private boolean paintable=true;
	
	private Color borderCol=Color.black;
	/**
	 * setValues replaces this on every call: reddish when the item is selected, green otherwise.
	 */
	private Color movableBorderCol=new Color(64, 128, 64, 128);
	private double pixPerMin=4;
	private int topMargin=0;
	private boolean changable=false;
	private boolean curvedStyle=true;
	/**
	 * Shared by all instances and loaded by the first constructor call.
	 */
	private static Image locked, unlocked;
	private Font preferredFont=DefaultFont;
	private String[] displayFields=DEFAULT_FIELDS;
	private MouseHandler mh=null;
	
	private boolean isSelected=false;
	private boolean inSelectedGroup=false;
	
//
// Constructor
//
public DiaryItem()
	{
	super();
	setBorder(BorderFactory.createLineBorder(Color.gray));
	// Null layout: doLayout places every child by hand.
	setLayout(null);
	setOpaque(false);

	// The extenders are added before any label, and doLayout skips them when stacking the labels.
	startExtender=new Extender();
	add(startExtender);
	endExtender=new Extender(2);
	add(endExtender);
	
	preferredFont=NCaseUI.getFont("Diary.Item.Font",DefaultFont);
	
	if (locked==null)
		{
		locked=new Thumbnail(NCaseUI.getIcon("locked.gif")).getImage();
		unlocked=new Thumbnail(NCaseUI.getIcon("unlocked.gif")).getImage();
		}
	}

public boolean isChangable()
	{
	// In pin mode, which is on when the setting is absent, editing also needs the status to start
	// with "SCHEDULED&EDIT". For example, changable=true with status "SCHEDULED" returns false.
	// With no item bound, the flag alone decides.
	if(NCaseUI.getBoolean("Diary.pinmode",true) && attributes!=null)
		{
		String status=attributes.getString("[0x0032][0x000a]","");
		return changable && (status.startsWith("SCHEDULED&EDIT"));
		}
	return changable;
	}

/** True if the item is locked in pin mode but may be unlocked. */
public boolean isUnlockable()
	{
	if(!NCaseUI.getBoolean("Diary.pinmode",true) || attributes==null)
		return false;

	String status=attributes.getString("[0x0032][0x000a]","");
	if (status.startsWith("SCHEDULED&EDIT")) return false;
	// The "SC" prefix covers the other scheduled variants, so "SCHEDULED&STARTED" and "FINISHED"
	// give true, while "PENDING" gives false.
	return (status.startsWith("SC") || "FINISHED".equals(status));
	}

public void setChangable(boolean v)
	{
	changable=v;
	}
		
public void setIcon(Image icon)
	{
	this.image=icon;
	// An icon widens the left margin to 20 px, so the labels must be placed again.
	doLayout();	// margins depend on the icon
	}
	
public Image getIcon()
	{
	return image;
	}
public void addDragBoundsListener(MouseHandler dh)
	{
	stretchHandler=dh;
	// The handler is stored either way, but the strips only get listeners if the item is changable
	// at this moment, so setChangable or setValues must come first.
	if (!changable) return;
	startExtender.addMouseListener(stretchHandler);
	startExtender.addMouseMotionListener(stretchHandler);
	endExtender.addMouseListener(stretchHandler);
	endExtender.addMouseMotionListener(stretchHandler);
	}

public boolean isPaintable()
	{
	return paintable;
	}

public void setPaintable(boolean b)
	{
	paintable=b;
	}

/**
 * Overrides paint rather than paintComponent and never calls super.paint, so this method also
 * paints the children itself.
 */
public void paint(Graphics g)
	{
	if (!isPaintable()) return;
	Dimension mySize=getSize();
	
	String status="";
	String modalities="";
	if (attributes!=null)
		{
		status=attributes.getString("[0x0032][0x000a]","");
		modalities=attributes.getString("[0x0008][0x0061]",attributes.getString("[0x0008][0x0060]",""));
		}
	// This color is used only for the left status bar; the fill uses the background chosen in
	// setValues.
	int alpha=140;
	Color drawColor=new Color(52, 105, 255, alpha);
	boolean completed=false;
	
	if (status.equals("PENDING") || status.equals("CONFIRMED"))
		{
		drawColor=new Color(70, 59, 180, alpha);
		}
	else if (status.equals("FINISHED"))
		{
		completed=true;
		drawColor=new Color(180, 255, 180, alpha);
		}
	else if (status.equals("COMPLETED") || status.equals("CM") || status.equals("REPORTED"))
		{
		completed=true;
		drawColor=new Color(0, 255, 0, alpha);
		}
	else if (status.startsWith("CA"))
		{
		drawColor=new Color(255, 0, 0, alpha);
		}
	else if (!changable)
		{
		drawColor=new Color(0, 0, 0, alpha);
		}

	// Panels 8 px or smaller in either direction get only a plain fill and return, because the 4
	// px inset rectangles below would have no area.
	if (mySize.width <=8 || mySize.height <=8)
		{
		g.setColor(getBackground());
		if (curvedStyle)
			{
			g.fillRoundRect(0, 0, mySize.width, mySize.height, 5, 5);
			}
		else
			{
			g.fillRect(0, 0, mySize.width, mySize.height);
			}
		return;
		}

	
	Graphics2D g2=(Graphics2D)g;
	
	// A 4 px ring marks selection: light green for the selected item and dark green for other
	// members of its group; the background is then filled inset inside it.
	if (isSelected || inSelectedGroup)
		{
		Color fillingColor=new Color(0, 140, 0, 255);
		if (isSelected)
			{
			fillingColor=new Color(140, 255, 140, 255);
			}
		g.setColor(fillingColor);
		g2.fillRoundRect(0, 0, mySize.width, mySize.height, 10, 10);

		g.setColor(getBackground());
		g2.fillRoundRect(4, 4, mySize.width-8, mySize.height-8, 10, 10);
		}
	else
		{
		if ("INJECTION".equalsIgnoreCase(modalities))
			{
			// Orange frame around injection items
			g.setColor(new Color(255, 182, 83));
			g2.fillRoundRect(0, 0, mySize.width, mySize.height, 10, 10);
			g.setColor(getBackground());
			g2.fillRoundRect(4, 4, mySize.width-8, mySize.height-8, 10, 10);
			}
		else if (isOpaque())
			{	
			g.setColor(getBackground());
			if (curvedStyle)
				{
				g2.fillRoundRect(0, 0, mySize.width, mySize.height, 10, 10);
				}
			else
				{
				g2.fillRect(0, 0, mySize.width, mySize.height);
				}
			}
		}
	
	// Lock and icon layout
	boolean showIconAndBar=mySize.width>MIN_WIDTH_FOR_IMAGE;
	// Despite its name, this is the height test. Both flags are needed for the icon, the lock, the
	// children and the full border. For example, a 30×100 panel is too narrow, so its labels are
	// not painted and only the movable border may appear.
	boolean showIconOnly=mySize.height>MIN_HEIGHT_FOR_IMAGE;

	Color semiWhite=new Color(255,255,255,alpha);
	
	// A cyclic gradient from semi-transparent white at the top to the background at the bottom,
	// painted over the whole area including any frame drawn above.
	GradientPaint gp=new GradientPaint(0,0,semiWhite,0,mySize.height,getBackground(), true);
	g2.setPaint(gp);
	
	if (curvedStyle)
		{
		g2.fillRoundRect(0, 0, mySize.width, mySize.height, 10, 10);
		}
	else
		{
		g2.fillRect(0, 0, mySize.width, mySize.height);
		}
		
	// The bar appears only on changable or completed items.
	if (showIconAndBar && (changable || completed))
		{
		// Status bar on the left side
		gp=new GradientPaint(0, 0, drawColor, 0, mySize.height, semiWhite, true);	

		g2.setPaint(gp);

		int barWidth=10;
		
		g2.fillRect(5,5,barWidth,mySize.height-10);
		}

	if (showIconAndBar && showIconOnly)
		{
		if (image!=null)
			{
			// The icon is drawn 16 px at (2,2), which fits inside the 20 px left margin that
			// doLayout reserves.
			g2.drawImage(image,2,2,16,16,null);
			}
		}

	// Lock symbol in pin mode
	if (showIconAndBar && showIconOnly && status.startsWith("SC") &&  NCaseUI.getBoolean("Diary.pinmode",true))
		{
		Image lockIcon=locked;
		if(status.startsWith("SCHEDULED&EDIT"))
			lockIcon=unlocked;
		
		if (lockIcon!=null)
			{
			// In narrow panels the lock takes the icon's slot, or sits just below the icon at y=20
			// when an icon is present.
			if (mySize.width<MIN_WIDTH_FOR_LOCK)
				{
				if (image==null)
					g2.drawImage(lockIcon,2,2,16,16,null);
				else
					g2.drawImage(lockIcon,2,20,16,16,null);		// below the icon
				}
			else
				g2.drawImage(lockIcon,mySize.width-26,2,24,24,null);

			}
		}

	// Each child is painted through a graphics context clipped to this panel's bounds, and the
	// context is disposed afterwards.
	if (showIconAndBar && showIconOnly)
		{
		// Paint child components clipped to this item
		int n=getComponentCount();
		
		Rectangle controlBounds=new Rectangle(0,0,mySize.width, mySize.height);
	
		
		for(int i=0; i<n; i++)
			{
			Component c=getComponent(i);
			Rectangle compRect=c.getBounds();
			
			Rectangle compClipRect=controlBounds.intersection(compRect);
			if (compClipRect!=null)
				{
				Graphics cg=g.create(compClipRect.x,compClipRect.y,compClipRect.width,compClipRect.height);
				c.paint(cg);
				cg.dispose();
				}
			}
		
		// The border color follows the pin-mode-aware isChangable, not the raw flag.
		if(isChangable())
			g.setColor(movableBorderCol);
		else
			g.setColor(borderCol);
		
		if (curvedStyle)
			{
			g.drawRoundRect(0,0,mySize.width-1,mySize.height-1,10,10);
			}
		else
			{
			g.drawRect(0,0,mySize.width-1,mySize.height-1);
			}
		}
	else
		{
		// Border only for changeable items
		if (isChangable())
			{
			g.setColor(movableBorderCol);
			if (curvedStyle)
				{
				g.drawRoundRect(0,0,mySize.width-1,mySize.height-1,10,10);
				}
			else
				{
				g.drawRect(0,0,mySize.width-1,mySize.height-1);
				}
			}
		}
	}		//end paint
	
public void setEnabled(boolean v)
	{
	super.setEnabled(v);
	int n=getComponentCount();
	// Passes the state on to every label and both extenders.
	for (int i=0; i<n; i++) getComponent(i).setEnabled(v);
	}

private void removeAllFields()
	{
	// Takes the old labels off the panel before the array is replaced.
	if (fields==null) return;
	for (int i=0; i<fields.length; i++) remove(fields[i]);
	fields=null;
	}


/** Fills the labels from the display fields of the item and sets the background by status. */
public void setValues(ScheduleItem v, int start, int end, boolean aChangable, boolean selected, boolean inSelected)
	{
	attributes=v;
	startTime=start;
	endTime=end;
	changable=aChangable;

	isSelected=selected;
	inSelectedGroup=inSelected;
	
	// Labels are reused while the field count is unchanged and rebuilt only when it differs.
	if (fields==null || fields.length!=displayFields.length)
		{
		removeAllFields();
		fields=new JLabel[displayFields.length];
		for (int i=0; i<fields.length; i++)
			{
			fields[i]=new JLabel();
			fields[i].setFont(preferredFont);
			add(fields[i]);
			}
		}
		
	// With a null item, the times and flags are updated, but the label texts and the background
	// stay as they were.
	if (v==null) return;
		
	for (int i=0; i<displayFields.length; i++)
		{
		String t=v.getString(displayFields[i],"");
		
		// Person-name fields are passed through DicomName for display.
		if(DicomDict.isName(displayFields[i]))
			t=DicomName.getFormattedName(t);
		
		fields[i].setText(t);
		}

	String status=v.getString("[0x0032][0x000a]","");
	
	Color drawColor;
	
	// Selection raises the alpha
	int alpha=140;
	// Selection raises the alpha from 140 to 200.
	if(isSelected) 
		{
		alpha=200;
		movableBorderCol=new Color(255, 128, 128, 128);
		}
	else
		{
		movableBorderCol=new Color(64, 128, 64, 128);
		}


	// Order matters: the exact ATTENDED and STARTED states are tested before the general
	// "SCHEDULED" prefix, so "SCHEDULED&EDIT" falls to blue. The PENDING and FINISHED colors are
	// opaque.
	if (status.equals("SCHEDULED&ATTENDED"))
		{
		drawColor=new Color(255, 255, 21, alpha);		// yellow
		}
	else if (status.equals("SCHEDULED&STARTED"))
		{
		drawColor=new Color(109, 255, 109, alpha);
		}
	else if (status.startsWith("SCHEDULED"))
		{
		drawColor=new Color(109, 143, 255, alpha);
		}
	else if (status.equals("PENDING") || status.equals("CONFIRMED"))
		{
		drawColor=new Color(170, 129, 255); 
		}
	else if (status.equals("FINISHED"))
		{
		drawColor=new Color(255, 248, 232);
		}
	else if (status.equals("COMPLETED") || status.equals("CM") || status.equals("REPORTED"))
		{
		drawColor=new Color(0, 255, 0, alpha);
		}
	else if (status.startsWith("CA"))
		{
		drawColor=new Color(0, 0,128, alpha);
		}
	else
		{
		if (this.changable)
			{
			drawColor=new Color(109, 143, 255, alpha);		// BLUE
			}
		else
			{
			drawColor=new Color(180, 180, 180, alpha);		// GREY
			}
		}
	// paint reads this background for the fill and the gradient.
	setBackground(drawColor);
	}

public void setMouseHandler(MouseHandler m)
	{
	mh=m;
	// Covers clicks and drags on the panel body; the edge strips get only the stretch handler.
	addMouseListener(mh);
	addMouseMotionListener(mh);
	}

public MouseHandler getMouseHandler()
	{
	return mh;
	}

public void setSelectHandler(MouseHandler m)
	{
	selectHandler=m;
	}
public MouseHandler getSelectHandler()
	{
	return selectHandler;
	}

public void setTimeLimits(int start, int end)
	{
	startTime=start;
	endTime=end;
	}
	
public void setPanelSize(int width)
	{
	// Height is the duration times pixels per minute, so 30 minutes at 4 px per minute gives 120
	// px.
	setSize(width,(int)((endTime-startTime)*getPixelsPerMinute()));
	}

public void doLayout()
	{
	Dimension mySize=getSize();
	int leftMargin=4;
	
	boolean showIcon=mySize.width>MIN_WIDTH_FOR_IMAGE;

	// Leave room for the icon or lock on the left
	if (showIcon && (image!=null || changable || isUnlockable())) leftMargin=20;
	
	if (fields==null) return;
	for (int i=0; i<fields.length; i++)
		{
		if (fields[i]==null) continue;
		// The width is set to the full panel width, and the text is measured with preferredFont,
		// not the label's current font.
		fields[i].setSize(mySize.width, 15);
		
		if (fields[i].getText()==null) continue;
		
		Font dispFont=preferredFont;
		Font fldFont=fields[i].getFont();
		if (fldFont==null) fldFont=dispFont;
	
		FontMetrics fm=fields[i].getFontMetrics(dispFont);
		int textWidth=fm.stringWidth(fields[i].getText());
		
		// Text wider than the space left (panel width minus margin minus 2) drops to 8 pt plain;
		// otherwise the preferred size and style return. For example, at width 100 with margin 20,
		// text over 78 px shrinks.
		if (textWidth > (mySize.width-(leftMargin+2)))
			{
			if (fldFont.getSize()>8)
				fields[i].setFont(fldFont.deriveFont(Font.PLAIN, 8));
			}
		else
			{
			if (fldFont.getSize()!=dispFont.getSize())
				fields[i].setFont(fldFont.deriveFont(dispFont.getStyle(), dispFont.getSize()));
			}
		}
	// 5 px strips along the top and bottom edges act as stretch handles.
	startExtender.setBounds(0, 0,mySize.width, 5);
	endExtender.setBounds(0,mySize.height-6, mySize.width, 5);

	// Labels stack from y=4 at their preferred height. One that would overflow gets zero size, but
	// y still advances, so every later label collapses too.
	int y=4;
	for (int i=0, n=getComponentCount(); i<n; i++)
		{
		Component c=getComponent(i);
		if (c instanceof Extender) continue;
		if (c.isVisible())
			{
			Dimension size=c.getPreferredSize();
			if (y+size.height>mySize.height)
				c.setBounds(leftMargin,y,0,0);
			else
				c.setBounds(leftMargin, y, size.width, size.height);
			y+=size.height;
			}
		else
			{
			// Hidden children are parked at the bottom edge with zero size.
			c.setBounds(20,mySize.height,0,0);	// had to hide it
			}
		}
	}

public void setPanelXLocation(int x)
	{
	xLocation=x;
	}
	
public void setTopMargin(int margin)
	{
	topMargin=margin;
	} 
	
public void setPanelLocation(int startingTime)
	{
	// For example, start 540, column start 480, 4 px per minute and a top margin of 10 give y =
	// 60×4+10 = 250.
	setLocation(xLocation, ((int)(((startTime-startingTime)*getPixelsPerMinute()))+topMargin));
	}
	
public String getID()
	{
	// Needs an item bound through setValues first.
	return attributes.getID();
	}

public int getStartTime()
	{
	return startTime;
	}

public int getEndTime()
	{
	return endTime;
	}
	
public int getDuration()
	{
	return endTime-startTime;
	}

public void setPixelsPerMinute(double f)
	{
	pixPerMin=f;
	}
	
public double getPixelsPerMinute()
	{
	return pixPerMin;
	}
	
public String toString()
	{
	return ("DiaryItem["+getBounds()+", "+
		"TopExtender<"+startExtender.getBounds()+">"+
		", EndExtener<"+endExtender.getBounds()+">"+
		" is Changable="+changable+" vals="+attributes+"]");
	}
public void setIconField(String dicomField)
	{
	// Symbol is looked up in the configuration by field and value
	image=null;
	if (dicomField==null) return;
	String attr=DicomDict.getDicomName(dicomField);
	// The config key is "Diary.Symbol.<field>.<value>", with "*" when the value is absent.
	// attributes must be set, and a missing key clears the icon.
	String interpTag="Diary.Symbol."+dicomField+"."+attributes.getString(attr,"*");
	String icon=NCaseUI.getString(interpTag);
	if (icon==null) 
		setIcon(null);
	else
		{
		setIcon(NCaseUI.getIcon(icon).getImage());
		}
	}
	
public void setBorderCol(Color col)
	{
	borderCol=col;
	}
	
/** Override getPreferredSize to use minutes as pixels */
public Dimension getPreferredSize()
	{
	// This uses a fixed 4 px per minute, not pixPerMin, with at least 10 minutes: 5 minutes gives
	// 100×40.
	int time=getDuration();
	if (time<10) time=10;
	return new Dimension(100,time*4);
	}

/**
  * Returns the schedule item shown by this panel.
  */
public ScheduleItem getAttributes()
	{
	return attributes;
	}
}
