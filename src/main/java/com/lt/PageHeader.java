/*
 * Holds a page header's position and size, plus five lists of letter elements read from XML. The
 * x, y, width and height values are -1 until setPageHeader is called. importHeader walks a DOM
 * NodeList and turns each Text, Image, CheckBox, TextField and Replace element into a Letter*
 * object through that class's newInstance factory, then appends it with the matching add method.
 * Each list is created only when its first item arrives, so a getter returns null for a kind never
 * added. cleanObject empties and drops the text, image and replacement lists.
 */
package com.lt;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageHeader 
{
	/**
	 * Each of these stays -1 until one of the setPageHeader overloads runs; hegiht is the height
	 * that getHeight returns.
	 */
	private int x = -1;
	private int y = -1;
	private int width = -1;
	private int hegiht = -1;
	
	/**
	 * Each list is null until its first add call, so callers of the getters must handle null as
	 * well as an empty list; elements are of the type taken by the matching add method.
	 */
	private ArrayList textList = null;
	private ArrayList imageList = null;
	private ArrayList replaceList = null;
	private ArrayList checkboxList = null;
	private ArrayList textfieldList = null;

	/**
	 * A private constructor means instances come only from newInstance.
	 */
	private PageHeader()
	{
		super();
	}
	
	public static PageHeader newInstance()
	{
		return new PageHeader();
	}
	
	public void setPageHeader(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.hegiht = height;
	}
	
	/**
	 * The four values are parsed and stored one at a time, so a bad value such as width "12px"
	 * throws NumberFormatException after x and y have already been overwritten, and height keeps
	 * its old value; a null argument also throws.
	 */
	public void setPageHeader(String x, String y, String width, String height)
	{
		this.x = Integer.parseInt(x);
		this.y = Integer.parseInt(y);
		this.width = Integer.parseInt(width);
		this.hegiht = Integer.parseInt(height);
	}
	
	/**
	 * The list is created lazily here, which is why getTextList can return null; the other four
	 * add methods follow the same pattern.
	 */
	public void addText(LetterText lt)
	{
		if (textList == null)
			textList = new ArrayList();
		textList.add(lt);
	}

	public void addImage(LetterImage lt)
	{
		if (imageList == null)
			imageList = new ArrayList();
		imageList.add(lt);	
	}
	
	public void addCheckBox(LetterCheckBox lt)
	{
		if (checkboxList == null)
			checkboxList = new ArrayList();
		checkboxList.add(lt);
	}

	public void addTextField(LetterTextField lt)
	{
		if (textfieldList == null)
			textfieldList = new ArrayList();
		textfieldList.add(lt);
	}

	public void addReplace(LetterReplacement lt)
	{
		if (replaceList == null)
			replaceList = new ArrayList();
		replaceList.add(lt);
	}

	public int getWidth() { return this.width; }
	public int getHeight() { return this.hegiht; }
	public int getX() { return this.x; }
	public int getY() { return this.y; }
	
	/**
	 * These return the live list objects, so a caller that changes them changes this header, and a
	 * later cleanObject empties what the caller holds.
	 */
	public ArrayList getTextList() { return this.textList; }
	public ArrayList getImageList() { return this.imageList; }
	public ArrayList getCheckBoxList() { return this.checkboxList; }
	public ArrayList getTextFieldList() { return this.textfieldList; }
	public ArrayList getReplaceList() { return this.replaceList; }

	/**
	 * Reads the children of a header element into the element lists. A child without an attribute
	 * map, such as a text or comment node in DOM, is passed over. Elements with other names are
	 * skipped, and the node and atts parameters are not read.
	 */
	public boolean importHeader(NodeList list, Node node, NamedNodeMap atts) throws Exception
	{
		// get subnodes
		int length = list.getLength();
		for (int i = 0; i < length; i++) 
		{
			// Get child node
			Node child = list.item(i);
			// get the attributes for the node
			NamedNodeMap attr=child.getAttributes();
			if (attr == null)
				continue;

			// Names are matched exactly and are case-sensitive, so an element named "text" or
			// "TEXT" falls through every branch and is ignored.
			if (child.getNodeName().equals("Text"))
			{
				Node idnode = null;
				Node current = null;
				String position = null;
				String length1 = null;
				String content = null;
				
				String family = null;
				String colour = null;
				String size = null;
				String bold = null;
				String italic = null;
				String underline = null;
				
				// An absent attribute leaves its variable null, and that null is passed on to the
				// factory unchanged.
				idnode = attr.getNamedItem("Position");
				if ((idnode != null)&&(idnode instanceof Node))
	    	  position = idnode.getNodeValue();
				idnode = attr.getNamedItem("Length");
				if ((idnode != null)&&(idnode instanceof Node))
	    	  length1 = idnode.getNodeValue();
				idnode = attr.getNamedItem("Content");
				if ((idnode != null)&&(idnode instanceof Node))
	    	  content = idnode.getNodeValue();

	    	// text is only added when a Font element follows; whitespace or comments before it are
	    	// passed over
	    	current = child.getFirstChild();
	    	while((current != null)&&(current.getNodeType() != Node.ELEMENT_NODE))
	    		current = current.getNextSibling();
	    	// Only the first element child is checked, so if it has any name other than Font, the
	    	// Text element is dropped without an error, even when a Font element appears later
	    	// among its children.
	    	if((current != null)&&(current.getNodeName().equals("Font")))
	    	{
	    		NamedNodeMap attr2 = current.getAttributes();
	    		idnode = attr2.getNamedItem("Family");
	  			if ((idnode != null)&&(idnode instanceof Node))
	  				family = idnode.getNodeValue();
	  			idnode = attr2.getNamedItem("Size");
	  			if ((idnode != null)&&(idnode instanceof Node))
	  				size = idnode.getNodeValue();
	  			idnode = attr2.getNamedItem("Colour");
	  			if ((idnode != null)&&(idnode instanceof Node))
	  				colour = idnode.getNodeValue();
	  			idnode = attr2.getNamedItem("Bold");
	  			if ((idnode != null)&&(idnode instanceof Node))
	  				bold  = idnode.getNodeValue();
	  			idnode = attr2.getNamedItem("Italic");
	  			if ((idnode != null)&&(idnode instanceof Node))
	  				italic = idnode.getNodeValue();
	  			idnode = attr2.getNamedItem("Underline");
	  			if ((idnode != null)&&(idnode instanceof Node))
	  				underline = idnode.getNodeValue();
	  			idnode = null;
	  			// The factory takes colour before size, which is not the order they are read in,
	  			// so any change must follow LetterText.newInstance's parameter order.
	  			LetterText text = LetterText.newInstance(content, position, length1, family, colour, size, bold, italic, underline);
	    		addText(text);
	  			attr2 = null;
	  			family = null;
	  			size = null;
	  			colour = null;
	  			bold  = null;
	  			italic = null;
	  			text = null;
	    	}
			}
			else if (child.getNodeName().equals("Image"))
			{
				Node idnode = null;
				String position = null;
	  			String x = null;
	  			String y = null;
	  			String scaleWidth = null;
	  			String scaleHeight = null;
				String img = null;

				idnode = attr.getNamedItem("Position");
				if ((idnode != null)&&(idnode instanceof Node))
	    	  position = idnode.getNodeValue();
	  		// When X or Y is missing it becomes the literal string "NULL", while a missing Width,
	  		// Height, Position or Img stays a real null, so LetterImage receives two different
	  		// kinds of missing value.
	  		idnode = attr.getNamedItem("X");
	  		if ((idnode != null)&&(idnode instanceof Node))
	  			x = idnode.getNodeValue();
	  		else
	  			x = "NULL";
	  		idnode = attr.getNamedItem("Y");
	  		if ((idnode != null)&&(idnode instanceof Node))
	  			y = idnode.getNodeValue();
	  		else
	  			y = "NULL";
	  		idnode = attr.getNamedItem("Width");
	  		if ((idnode != null)&&(idnode instanceof Node))
	  			scaleWidth = idnode.getNodeValue();
	  		idnode = attr.getNamedItem("Height");
	  		if ((idnode != null)&&(idnode instanceof Node))
	  			scaleHeight = idnode.getNodeValue();
	  		idnode = attr.getNamedItem("Img");
	  		if ((idnode != null)&&(idnode instanceof Node))
	  			img = idnode.getNodeValue();
      		// The arguments are in the factory's order: image, position, x, y, width, height.
      		LetterImage image = LetterImage.newInstance(img, position, x, y, scaleWidth, scaleHeight);
         	addImage(image);
			idnode = null;
			position = null;
				x = null;
				y = null;
				scaleWidth = null;
				scaleHeight = null;
				img = null;
				image = null;
			}
			else if (child.getNodeName().equals("CheckBox"))
			{
				Node idnode = null;
				String content = null;
				String x = null;
				String width = null;
				String height = null;
				
				String colour = null;
				String family = null;
				String size = null;
				String bold = null;
				String italic = null;
				String checked = null;
				
				idnode = attr.getNamedItem("Content");
				if ((idnode != null)&&(idnode instanceof Node))
					content = idnode.getNodeValue();
				// For a check box the Position attribute is stored as x, and no Y attribute is
				// read.
				idnode = attr.getNamedItem("Position");
				if ((idnode != null)&&(idnode instanceof Node))
	    	  		x = idnode.getNodeValue();
				idnode = attr.getNamedItem("Width");
				if ((idnode != null)&&(idnode instanceof Node))
					width = idnode.getNodeValue();
				idnode = attr.getNamedItem("Height");
				if ((idnode != null)&&(idnode instanceof Node))
					height = idnode.getNodeValue();

				idnode = attr.getNamedItem("Family");
				if ((idnode != null)&&(idnode instanceof Node))
					family = idnode.getNodeValue();
				idnode = attr.getNamedItem("Size");
				if ((idnode != null)&&(idnode instanceof Node))
					size = idnode.getNodeValue();
				idnode = attr.getNamedItem("Colour");
				if ((idnode != null)&&(idnode instanceof Node))
					colour = idnode.getNodeValue();
				idnode = attr.getNamedItem("Bold");
				if ((idnode != null)&&(idnode instanceof Node))
					bold  = idnode.getNodeValue();
				idnode = attr.getNamedItem("Italic");
				if ((idnode != null)&&(idnode instanceof Node))
		  			italic = idnode.getNodeValue();
				idnode = attr.getNamedItem("Checked");
				if ((idnode != null)&&(idnode instanceof Node))
					checked = idnode.getNodeValue();
	    		// The font values are passed as family, size, colour, which differs from
	    		// LetterText's family, colour, size order.
	    		LetterCheckBox text = LetterCheckBox.newInstance(content, x, width, height, family, size, colour, bold, italic, checked);
	    		addCheckBox(text);
				idnode = null;
				content = null;
				x = null;
				width = null;
				height = null;
				colour = null;
				family = null;
				size = null;
				bold = null;
				italic = null;
				checked = null;
				text = null;
			}
			else if (child.getNodeName().equals("TextField"))
			{
				Node idnode = null;
				String content = null;
				String x = null;
				String width = null;
				String height = null;
				
				String colour = null;
				String family = null;
				String size = null;
				String bold = null;
				String italic = null;
				String field = null;
				
				idnode = attr.getNamedItem("Content");
				if ((idnode != null)&&(idnode instanceof Node))
					content = idnode.getNodeValue();
				// As in the CheckBox branch, Position becomes x, and the Field attribute is read
				// separately below.
				idnode = attr.getNamedItem("Position");
				if ((idnode != null)&&(idnode instanceof Node))
	    	  		x = idnode.getNodeValue();
				idnode = attr.getNamedItem("Width");
				if ((idnode != null)&&(idnode instanceof Node))
					width = idnode.getNodeValue();
				idnode = attr.getNamedItem("Height");
				if ((idnode != null)&&(idnode instanceof Node))
					height = idnode.getNodeValue();

				idnode = attr.getNamedItem("Family");
				if ((idnode != null)&&(idnode instanceof Node))
					family = idnode.getNodeValue();
				idnode = attr.getNamedItem("Size");
				if ((idnode != null)&&(idnode instanceof Node))
					size = idnode.getNodeValue();
				idnode = attr.getNamedItem("Colour");
				if ((idnode != null)&&(idnode instanceof Node))
					colour = idnode.getNodeValue();
				idnode = attr.getNamedItem("Bold");
				if ((idnode != null)&&(idnode instanceof Node))
					bold  = idnode.getNodeValue();
				idnode = attr.getNamedItem("Italic");
				if ((idnode != null)&&(idnode instanceof Node))
		  			italic = idnode.getNodeValue();
				idnode = attr.getNamedItem("Field");
				if ((idnode != null)&&(idnode instanceof Node))
					field = idnode.getNodeValue();
	    		// Field is passed second, right after content, ahead of the position and size
	    		// values.
	    		LetterTextField text = LetterTextField.newInstance(content, field, x, width, height, family, size, colour, bold, italic);
	    		addTextField(text);
				idnode = null;
				content = null;
				x = null;
				width = null;
				height = null;
				colour = null;
				family = null;
				size = null;
				bold = null;
				italic = null;
				text = null;
			}
			else if (child.getNodeName().equals("Replace"))
			{
				Node idnode = null;
				String id = null;
				String type = null;
				String position = null;
				String x = null;
				String y = null;
				String width = null;
				String height = null;
				String length1 = null;
				String content = null;

				idnode = attr.getNamedItem("ID");
				if ((idnode != null)&&(idnode instanceof Node))
	    	  id = idnode.getNodeValue();
				idnode = attr.getNamedItem("Type");
				if ((idnode != null)&&(idnode instanceof Node))
					type = idnode.getNodeValue();
	  		idnode = attr.getNamedItem("Position");
	  		if ((idnode != null)&&(idnode instanceof Node))
	  			 position = idnode.getNodeValue();
	  		idnode = attr.getNamedItem("X");
				if ((idnode != null)&&(idnode instanceof Node))
	  			x = idnode.getNodeValue();
	  		idnode = attr.getNamedItem("Y");
				if ((idnode != null)&&(idnode instanceof Node))
	  			y = idnode.getNodeValue();
	  		idnode = attr.getNamedItem("Width");
				if ((idnode != null)&&(idnode instanceof Node))
	  			width = idnode.getNodeValue();
	  		idnode = attr.getNamedItem("Height");
				if ((idnode != null)&&(idnode instanceof Node))
	  			height = idnode.getNodeValue();
	  		idnode = attr.getNamedItem("Length");
				if ((idnode != null)&&(idnode instanceof Node))
	  			length1 = idnode.getNodeValue();
	  		// A missing Content becomes the string "NULL", while every other missing attribute
	  		// here stays null.
	  		idnode = attr.getNamedItem("Content");
				if ((idnode != null)&&(idnode instanceof Node))
	  			content = idnode.getNodeValue();
				else
					content = "NULL";	
      			// The ID given here is the key that ReplacementEngine later parses and looks up,
      			// so it must carry at least three comma-separated parts for a lookup to succeed.
      			LetterReplacement replace = LetterReplacement.newInstance(id, position, length1, x, y, width, height, type, content);
         			addReplace(replace);
				idnode = null;
				type = null;
				position = null;
				x = null;
				y = null;
				length1 = null;
				replace = null;
				content = null;
			}
		}
		// There is no path that returns false; problems surface only as exceptions from parsing or
		// from the factories.
		return true;
	}

	/**
	 * Only the text, image and replacement lists are cleared and set to null here; the check box
	 * and text field lists keep their contents.
	 */
	public void cleanObject()
	{
		if (textList != null)
		{
			textList.clear();
		}
		textList = null;
		if (imageList != null)
		{
			imageList.clear();
		}
		imageList = null;
		if (replaceList != null)
		{
			replaceList.clear();
		}
		replaceList = null;
	}
}
