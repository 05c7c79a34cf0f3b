/*
 * Holds a replacement text with its id and its document location, tracked either live through a
 * Position or as a plain offset. getOffset uses the Position when there is one; deltaOffset shifts
 * the stored offset and drops the Position, so later reads return the shifted value.
 */
package com.lt.gui;

import javax.swing.text.Position;

public class ComReplaceText
{
	private int length = -1;
	private Position position = null;
	private int offset = 0;
	private String id = null, text = null;
	
	public ComReplaceText(String id, String text)
	{
		this.id = id;
		this.text = text;
		length = this.text.length();
	}
	
	public void setPosition(Position pos) { position = pos; offset = pos.getOffset(); }
	public void setOffset(int offset) { this.offset = offset; }
	public String getText() { return text; }
	public String getID() { return id; }
	public int getOffset() { if (position != null) return position.getOffset(); else return offset; }
	public int getLastOffset() { return offset; }
	public void deltaOffset(int delta) { offset += delta; position = null; }
	public int getLength() { return length; }
	public void setText(String text) { this.text = text; length = this.text.length(); }
}
