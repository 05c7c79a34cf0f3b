/*
 * Holds one text-entry item on a page: its text, a field name string, position, width and height,
 * font name, size, colour, and bold and italic flags. It is built only through the static
 * newInstance overloads, from typed values or from strings to parse, and is read back through
 * getters. The colour is kept as a Color and is also available in the ten-character "#" text form.
 */
package com.lt;

import java.awt.Color;

public class LetterTextField{
	private boolean bold = false;
	private boolean italic = false;
	private int size = 0;
	private int pos = -1;
	private int width = -1;
	private int height = -1;
	private Color color = null;
	private String text = null;
	private String field = null;
	private String font = null;

	private LetterTextField(){
	}

	public static LetterTextField newInstance(){
		return new LetterTextField();
	}

	public static LetterTextField newInstance(String tx,String f,int p,int ww,int hh,String ft,int sz,Color cr,boolean bo,boolean it){
		LetterTextField textField = new LetterTextField();
		textField.bold = bo;
		textField.italic = it;
		textField.size = sz;
		textField.pos = p;
		textField.width = ww;
		textField.height = hh;
		textField.color = cr;
		textField.text = tx;
		textField.field = f;
		textField.font = ft;
		return textField;
	}

	/**
	 * Bold and italic are true only for "true" in any letter case. Size, position, width and
	 * height must parse as integers, or NumberFormatException is thrown. A colour string that is
	 * not ten characters long leaves the colour null.
	 */
	public static LetterTextField newInstance(String tx,String f,String p,String ww,String hh,String ft,String sz,String cr,String bo,String it){
		LetterTextField textField = new LetterTextField();
		textField.bold = bo.toLowerCase().equals("true");
		textField.italic = it.toLowerCase().equals("true");
		textField.size = Integer.parseInt(sz);
		textField.pos = Integer.parseInt(p);
		textField.width = Integer.parseInt(ww);
		textField.height = Integer.parseInt(hh);
		textField.setColor(cr);
		textField.text = tx;
		textField.field = f;
		textField.font = ft;
		return textField;
	}

	/**
	 * Skips the first character and reads red, green and blue from fixed three-digit slices, e.g.
	 * "#012034056" gives 12, 34, 56. Any other length, null included, leaves the colour unchanged.
	 */
	public void setColor(String p){
		if(p!=null && p.length()==10){
			this.color = new Color(Integer.parseInt(p.substring(1,4)),Integer.parseInt(p.substring(4,7)),Integer.parseInt(p.substring(7,10)));
		}
	}
	public Color getColor(){
		return this.color;
	}
	/**
	 * Returns null when no colour was set. Otherwise each channel is padded to three digits so
	 * that setColor can parse the result.
	 */
	public String getColorStr(){
		if(this.color==null) return null;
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

	public int getPosition(){
		return this.pos;
	}
	public int getWidth(){
		return this.width;
	}
	public int getHeight(){
		return this.height;
	}
	public boolean getBold(){
		return this.bold;
	}
	public boolean getItalic(){
		return this.italic;
	}
	public int getSize(){
		return this.size;
	}
	public String getText(){
		return this.text;
	}
	public String getField(){
		return this.field;
	}
	public String getFont(){
		return this.font;
	}
}
