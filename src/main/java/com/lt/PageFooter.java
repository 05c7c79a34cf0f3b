/*
 * PageFooter holds one footer's placement (x, y, width, height), a numeric mark with an on/off
 * flag, and five item lists for text, images, check boxes, text fields and replacements. Instances
 * come only from newInstance, which starts every number at -1 and every list at null. Callers set
 * the geometry through either setPageFooter overload, fill the lists through the add methods or
 * through importFooter, which reads a DOM NodeList, and then read everything back through the
 * getters. cleanObject puts the geometry back to -1 and empties and drops the text, image and
 * replace lists.
 */
package com.lt;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageFooter
{
	/**
	 * Reported by isMarked; set by enableMark and by the six-argument setPageFooter only.
	 */
	private boolean markOn ;
	/**
	 * Stays -1 until a setPageFooter overload sets it; getMark returns it as a string.
	 */
	private int mark;
	private int x, y;
	private int width ;
	/**
	 * hegiht is the value getHeight returns.
	 */
	private int hegiht ;
 	/**
 	 * Each list stays null until its first add call, and its getter returns null until then, so
 	 * readers must check for null before iterating.
 	 */
 	private ArrayList textList;
	private ArrayList imageList;
	private ArrayList replaceList;
	private ArrayList checkboxList;
	private ArrayList textfieldList;

 	/**
 	 * Private, so newInstance is the only way to create one; -1 and null mean "not set yet".
 	 */
 	private PageFooter()
	{ 	
		markOn 		= false;
		mark		= -1;
		x			= -1;
		y			= -1;
		width       = -1;
		hegiht      = -1; 
		textList	= null;
		imageList	= null;

		replaceList = null;

		checkboxList = null;
		textfieldList = null;
 	}

	public static PageFooter newInstance()
	{
		return new PageFooter();
	} 

	/**
	 * Sets all six values at once, including the mark flag.
	 */
	public void setPageFooter(boolean b, int m, int x, int y, int w, int h )
	{
		markOn = b;
		mark   = m; 
		this.x = x;
		this.y = y;
		this.width = w;
		this.hegiht = h;
	} 

	/**
	 * Leaves markOn unchanged. Integer.parseInt turns "120" into 120 but throws
	 * NumberFormatException on null or non-numeric text; if y fails, mark and x have already been
	 * overwritten.
	 */
	public void setPageFooter(int mark,
					String xXwith, String yYwith, String widthWwith,String heightHwith )
	{
		this.mark = mark;
		x = Integer.parseInt( xXwith );
		y = Integer.parseInt( yYwith );
		width = Integer.parseInt( widthWwith );
		hegiht = Integer.parseInt( heightHwith );
	}

	/**
	 * The list is created on first use. ArrayList accepts null, so a null item is stored as given.
	 */
	public void addText( LetterText text )
	{	
		if( textList == null )
			textList = new ArrayList( ); 
	
		textList.add( text );
	}

	public void addImage( LetterImage image )
	{
		if( imageList == null )
			imageList = new ArrayList( ); 

		imageList.add(image);
	}

	public void addCheckBox( LetterCheckBox box )
	{
		if(checkboxList == null)
		{
			checkboxList = new ArrayList();
		}

		checkboxList.add(box);
	}

	public void addTextField( LetterTextField t)
	{
		if(textfieldList == null)
		{
			textfieldList = new ArrayList();
		}

		textfieldList.add(t);		
	}

	public void addReplace( LetterReplacement r )
	{
		if( replaceList == null )
			replaceList = new ArrayList();

		replaceList.add( r );
	}

	public void enableMark( boolean b )
	{
		markOn = b;
	}

	public int getWidth()
	{
	    return width;
	}

	public int getHeight()
	{
		return hegiht;
	}

	public int getX()
	{
	    return x;
	}

	public int getY()
	{
	    return y;
	}

	/**
	 * Returns the footer's own list, not a copy, so changes made by the caller show up here; null
	 * if nothing was added.
	 */
	public ArrayList getTextList()
	{	
		return textList;
	}

	public ArrayList getImageList()
	{
		return imageList;
	}

	public ArrayList getCheckBoxList()
	{
		return checkboxList;
	}

	public ArrayList getTextFieldList()
	{
		return textfieldList;
	}

	public ArrayList getReplaceList()
	{
		return replaceList;
	}

	public boolean isMarked()
	{    
		return markOn;
	}

	/**
	 * Built by string concatenation, so an unset mark comes back as "-1".
	 */
	public String getMark()
	{	
		return "" + mark;	
	}

	/**
	 * Items without an attribute map are passed over. Text, Image, CheckBox,
	 * TextField and Replace elements become entries in their lists in document order.
	 */
	public boolean importFooter( NodeList list, Node parent, NamedNodeMap pmap ) throws Exception
	{
	    // This local x is the attribute and child node being read; inside importFooter it hides
	    // the coordinate field x, which this method never touches.
	    Node node, x;
		NamedNodeMap map;
		int size = list.getLength();

		// Each node is handled on its own, and items are added in the order of the NodeList.
		for( int i=0; i<size; i++ )
		{
			// attribute values start out empty for every element
			String X, Y, Width, Height, Img, Content, Position, Colour, Size, Underline, Length;
			// Any attribute that is absent stays null, except where a branch below fills in
			// "NULL".
			X=Y=Width=Height=Img=Content=Position=Colour=Size=Underline=Length=null;
			String Family, Italic, Bold;
			Family=Italic=Bold=null;
			String ID, Type;
			ID=Type=null;

			String Field;
			Field = null;

			node = list.item(i);
			map  = node.getAttributes(); 

			// Any node without attributes, such as a DOM text or comment node, is passed over.
			if( map == null )
				continue;

			// Element names are matched exactly and case-sensitively; an element with any other
			// name adds nothing.
			if( node.getNodeName().equals("Text") )
			{
				x = map.getNamedItem("Position");
				if(x!=null && x instanceof Node )
					Position = x.getNodeValue();

				x = map.getNamedItem("Length");
				if( x!=null && x instanceof Node )
					Length = x.getNodeValue();

				x = map.getNamedItem("Content");
				if( x!=null && x instanceof Node )
					Content = x.getNodeValue();

				// Only the first element child is checked for Font; whitespace or comments before
				// it are passed over. If another element comes before Font, the Text element adds
				// nothing.
				x = node.getFirstChild();
				// Skips text and comment nodes until the first element child, or null if there is
				// none.
				while( x!=null && x.getNodeType()!=Node.ELEMENT_NODE )
					x = x.getNextSibling();
				if( x!=null && x.getNodeName().equals("Font") )
				{	
					// map now holds the Font attributes. This is harmless because the next
					// iteration reads map again from its own node.
					map = x.getAttributes();
					
					x = map.getNamedItem("Family");
					if(x!=null && x instanceof Node )
						Family = x.getNodeValue();

					x = map.getNamedItem("Size");
					if(x!=null && x instanceof Node )
						Size = x.getNodeValue();

					x = map.getNamedItem("Colour");
					if(x!=null && x instanceof Node )
						Colour = x.getNodeValue();

					x = map.getNamedItem("Bold");
					if(x!=null && x instanceof Node )
						Bold = x.getNodeValue();

					x = map.getNamedItem("Italic");
					if(x!=null && x instanceof Node )
						Italic = x.getNodeValue();

					x = map.getNamedItem("Underline");
					if(x!=null && x instanceof Node )
						Underline = x.getNodeValue();
					
					// A Text item is added only when a Font child was found; the Position, Length
					// and Content values come from the Text element, and the font values come from
					// Font.
					addText(LetterText.newInstance( Content, Position, 
											Length, Family, Colour, Size, Bold, Italic, Underline ));
	
					X = Y = Width = Height = Img = Content = Position = Colour = Size = Underline = Length = null;
					Family = Italic = Bold = null;					
				}
			}
			else if( node.getNodeName().equals("Image") )
			{
				x = map.getNamedItem("Position");
				if(x!=null && x instanceof Node )
					Position = x.getNodeValue();

				// A missing X or Y becomes the four-letter string "NULL", not a Java null. Width,
				// Height and Img stay null when absent.
				x = map.getNamedItem("X");
				if(x!=null && x instanceof Node )
					X = x.getNodeValue();
				else
					X = "NULL";

				x = map.getNamedItem("Y");
				if(x!=null && x instanceof Node )
					Y = x.getNodeValue();
				else
					Y = "NULL";

				x = map.getNamedItem("Width"); 
				if(x!=null && x instanceof Node )
					Width = x.getNodeValue();

				x = map.getNamedItem("Height");
				if(x!=null && x instanceof Node )
					Height = x.getNodeValue();

				x = map.getNamedItem("Img");
				if(x!=null && x instanceof Node )
				  	Img = x.getNodeValue();

				// Argument order here is Img, Position, X, Y, Width, Height, which differs from
				// the order the attributes were read.
				addImage(LetterImage.newInstance(Img, Position, X, Y, Width, Height ));
			
				X = Y = Width = Height = Img = Content = Position = null;
			}
			else if( node.getNodeName().equals("CheckBox"))
			{
				x = map.getNamedItem("Content");
				if(x!=null && x instanceof Node )
					Content = x.getNodeValue();

				x = map.getNamedItem("Position");
				if(x!=null && x instanceof Node )
					Position = x.getNodeValue();

				x = map.getNamedItem("Width"); 
				if(x!=null && x instanceof Node )
					Width = x.getNodeValue();

				x = map.getNamedItem("Height");
				if(x!=null && x instanceof Node )
					Height = x.getNodeValue();

				x = map.getNamedItem("Family");
				if(x!=null && x instanceof Node )
					Family = x.getNodeValue();

				x = map.getNamedItem("Size");
				if(x!=null && x instanceof Node )
					Size = x.getNodeValue();

				x = map.getNamedItem("Colour");
				if(x!=null && x instanceof Node )
					Colour = x.getNodeValue();

				x = map.getNamedItem("Bold");
				if(x!=null && x instanceof Node )
					Bold = x.getNodeValue();

				x = map.getNamedItem("Italic");
				if(x!=null && x instanceof Node )
					Italic = x.getNodeValue();

				// Checked is read only for CheckBox and is declared inside this branch, so it
				// never carries over to another element.
				String Checked;
				Checked = null;
				x = map.getNamedItem("Checked");
				if(x!=null && x instanceof Node )
					Checked = x.getNodeValue();
				
				// Font attributes for a CheckBox are read from the element itself, not from a Font
				// child as in the Text branch.
				addCheckBox(LetterCheckBox.newInstance(Content, Position, Width, Height, Family, Size, Colour, Bold, Italic, Checked));
			
				X = Y = Width = Height = Img = Content = Position = Colour = Size = Underline = Length = null;
				Family = Italic = Bold = null;
				ID = Type = null;
			}
			else if( node.getNodeName().equals("TextField") )
			{
				x = map.getNamedItem("Content");
				if(x!=null && x instanceof Node )
					Content = x.getNodeValue();

				x = map.getNamedItem("Position");
				if(x!=null && x instanceof Node )
					Position = x.getNodeValue();

				x = map.getNamedItem("Width"); 
				if(x!=null && x instanceof Node )
					Width = x.getNodeValue();

				x = map.getNamedItem("Height");
				if(x!=null && x instanceof Node )
					Height = x.getNodeValue();

				x = map.getNamedItem("Family");
				if(x!=null && x instanceof Node )
					Family = x.getNodeValue();

				x = map.getNamedItem("Size");
				if(x!=null && x instanceof Node )
					Size = x.getNodeValue();

				x = map.getNamedItem("Colour");
				if(x!=null && x instanceof Node )
					Colour = x.getNodeValue();

				x = map.getNamedItem("Bold");
				if(x!=null && x instanceof Node )
					Bold = x.getNodeValue();

				x = map.getNamedItem("Italic");
				if(x!=null && x instanceof Node )
					Italic = x.getNodeValue();

				// Field is unique to TextField and is passed second to the factory, right after
				// Content.
				x = map.getNamedItem("Field");
				if(x!=null && x instanceof Node )
					Field = x.getNodeValue();

				addTextField(LetterTextField.newInstance( Content, Field, Position, Width, Height, Family, Size, Colour, Bold, Italic));

				X = Y = Width = Height = Img = Content = Position = Colour = Size = Underline = Length = null;
				Family = Italic = Bold = null;
				ID = Type = null;
			}
			else if( node.getNodeName().equals("Replace") )
			{
				x = map.getNamedItem("ID");
				if(x!=null && x instanceof Node )
					ID = x.getNodeValue();
				
				x = map.getNamedItem("Type");
				if(x!=null && x instanceof Node )
					Type = x.getNodeValue();

				x = map.getNamedItem("Position");
				if(x!=null && x instanceof Node )
					Position = x.getNodeValue();

				x = map.getNamedItem("X");
				if(x!=null && x instanceof Node )
					X = x.getNodeValue();

				x = map.getNamedItem("Y");
				if(x!=null && x instanceof Node )
					Y = x.getNodeValue();

				x = map.getNamedItem("Width"); 
				if(x!=null && x instanceof Node )
					Width = x.getNodeValue();

				x = map.getNamedItem("Height");
				if(x!=null && x instanceof Node )
					Height = x.getNodeValue();

				x = map.getNamedItem("Length");
				if(x!=null && x instanceof Node )
					Length = x.getNodeValue();

				// A missing Content becomes the string "NULL", as X and Y do for Image.
				x = map.getNamedItem("Content");
				if(x!=null && x instanceof Node )
					Content = x.getNodeValue();
				else
					Content = "NULL";

				// ID, Position and Length come before the coordinates, and Type and Content come
				// last; this must match LetterReplacement.newInstance.
				addReplace( LetterReplacement.newInstance( ID, Position, Length, X, Y, Width, Height, Type, Content ));

				X = Y = Width = Height = Img = Content = Position = null;
				ID = Type = null;
			} 		
		}

		// Returns true whenever the loop finishes. An Exception thrown inside the loop leaves in
		// the lists the items added before it.
		return true;
	}

	/**
	 * Resets geometry to -1 but leaves markOn, mark and the check box and text field lists as they
	 * are.
	 */
	public void cleanObject()
	{
		x=-1;
		y=-1;
		width=-1;
		hegiht=-1;
		
		// The list is cleared before the reference is dropped, so a caller that still holds it
		// from getTextList sees it empty.
		if( textList != null )
			this.textList.clear();

		this.textList = null;

		if( imageList != null )
			this.imageList.clear();

		this.imageList = null;

		if(replaceList != null)
			this.replaceList.clear();

		this.replaceList = null;
	}
}
