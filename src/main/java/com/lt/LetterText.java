/*
 * Holds one run of text with its font name, colour, size, and bold, italic and underline flags,
 * plus the position and length it covers. Values can be set one at a time through typed or string
 * setters, or all at once through newInstance. The string form of newInstance assigns the text
 * directly and passes every other value through the string setters, so it parses exactly as they
 * do.
 */
package com.lt;

import java.awt.Color;

public class LetterText{
	private String text = null;
	private String font = null;
	private Color color= null;
	private boolean bold = false;
	private boolean italic = false;
	private boolean underline = false;
	private int size = 0;
	private int position = -1;
	private int length = 0;

	private LetterText(){}

	public static LetterText newInstance(){
		return new LetterText();
	}

	public static LetterText newInstance(String text,int position,int length,String font,Color color,int size,boolean bold,boolean italic,boolean underline){
		LetterText letterText = new LetterText();
		letterText.text = text;
		letterText.position = position;
		letterText.length = length;
		letterText.font = font;
		letterText.color = color;
		letterText.size = size;
		letterText.bold = bold;
		letterText.italic = italic;
		letterText.underline = underline;
		return letterText;
	}

	/**
	 * Setter order does not matter here, since each setter touches a single field. A failing parse
	 * or a null flag string stops the build with an exception, and no object is returned.
	 */
	public static LetterText newInstance(String text,String position,String length,String font,String color,String size,String bold,String italic,String underline){
		LetterText letterText = new LetterText();
		letterText.text = text;
		letterText.setPosition(position);
		letterText.setLength(length);
		letterText.setFont(font);
		letterText.setColor(color);
		letterText.setSize(size);
		letterText.setBold(bold);
		letterText.setItalic(italic);
		letterText.setUnderline(underline);
		return letterText;
	}

	public void setText(String p){
		this.text = p;
	}
	public void setFont(String p){
		this.font = p;
	}
	/**
	 * Expects ten characters: the first is skipped, then come three-digit red, green and blue
	 * values, as getColorStr produces. For example, "#255000128" gives 255, 0, 128. Any other
	 * length, null included, keeps the current colour, so such a value is ignored silently.
	 * Non-digits in a ten-character string throw NumberFormatException.
	 */
	public void setColor(String p){
		if(p!=null && p.length()==10){
		this.color = new Color(Integer.parseInt(p.substring(1,4)),Integer.parseInt(p.substring(4,7)),Integer.parseInt(p.substring(7,10)));
		}
	}
	public void setColor(Color p){
		this.color = p;
	}
	/**
	 * Integer.parseInt is used directly, so null or a non-integer throws NumberFormatException;
	 * setPosition and setLength follow the same rule.
	 */
	public void setSize(String p){
		this.size = Integer.parseInt(p);
	}
	public void setSize(int p){
		this.size = p;
	}
	public void setPosition(String p){
		this.position = Integer.parseInt(p);
	}
	public void setPosition(int p){
		this.position = p;
	}
	public void setLength(String p){
		this.length = Integer.parseInt(p);
	}
	public void setLength(int p){
		this.length = p;
	}
	/**
	 * Only "true" in any letter case sets the flag; values such as "yes" or "1" clear it, and null
	 * throws NullPointerException. setItalic and setUnderline follow the same rule.
	 */
	public void setBold(String p){
		this.bold = p.toLowerCase().equals("true");
	}
	public void setBold(boolean p){
		this.bold = p;
	}
	public void setItalic(String p){
		this.italic = p.toLowerCase().equals("true");
	}
	public void setItalic(boolean p){
		this.italic = p;
	}
	public void setUnderline(String p){
		this.underline = p.toLowerCase().equals("true");
	}
	public void setUnderline(boolean p){
		this.underline = p;
	}

	public String getText(){
		return this.text;
	}
	public String getFont(){
		return this.font;
	}
	public Color getColor(){
		return this.color;
	}
	/**
	 * Returns null when no colour is set. Otherwise each channel is zero-padded to three digits,
	 * e.g. green 7 becomes "007", so the string round-trips through setColor(String).
	 */
	public String getColorStr(){
		if(color==null) return null;
		int r = this.color.getRed(); 
		int g = this.color.getGreen();
		int b = this.color.getBlue();
		StringBuffer buf = new StringBuffer();
		buf.append("#");
		if(r<10) buf.append("00"+r);
		else if(r<100) buf.append("0"+r);
		else buf.append(""+r);
		if(g<10) buf.append("00"+g);
		else if(g<100) buf.append("0"+g); 
		else buf.append(""+g);
		if(b<10) buf.append("00"+b);
		else if(b<100) buf.append("0"+b);
		else buf.append(""+b);
		return buf.toString();
	}
	public int getSize(){
		return this.size;
	}
	public int getPosition(){
		return this.position;
	}
	public int getLength(){
		return this.length;
	}
	public boolean getBold(){
		return this.bold;
	}
	public boolean getItalic(){
		return this.italic;
	}
	public boolean getUnderline(){
		return this.underline;
	}
	/**
	 * Joins the fields with "|" in the order text, font, colour, bold, italic, underline, size,
	 * position, length. The colour appears as Color.toString rather than the "#" form, so this
	 * output cannot be fed back to setColor.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(text);
		sb.append("|");
		sb.append(font);
		sb.append("|");
		sb.append(color);
		sb.append("|");
		sb.append(bold);
		sb.append("|");
		sb.append(italic);
		sb.append("|");
		sb.append(underline);
		sb.append("|");
		sb.append(size);	
		sb.append("|");
		sb.append(position);
		sb.append("|");
		sb.append(length);
		return sb.toString();
	}
}
