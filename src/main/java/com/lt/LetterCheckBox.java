/*
 * Holds one check-box item: its label text, position, width and height, font name, size, colour,
 * and bold, italic and checked flags. Objects come only from the static newInstance overloads,
 * which take either typed values or strings to parse, and are then read through getters.
 * getColorStr writes the colour in the same ten-character "#" form that setColor reads, so a
 * colour can round-trip through text.
 */
package com.lt;

import java.awt.Color;

public class LetterCheckBox{
	private boolean bold = false;
	private boolean italic = false;
	private boolean check = false;
	private int size = 0;
	private int pos = -1;
	private int width = -1;
	private int height = -1;
	private Color color = null;
	private String text = null;
	private String font = null;

	private LetterCheckBox(){
	}

	/**
	 * Leaves every field at its default: position, width and height -1, size 0, flags false, and
	 * strings and colour null.
	 */
	public static LetterCheckBox newInstance(){
		return new LetterCheckBox();
	}

	public static LetterCheckBox newInstance(String tx,int p,int ww,int hh,String ft,int sz,Color cr,boolean bo,boolean it,boolean ck){
		LetterCheckBox box = new LetterCheckBox();
		box.bold = bo;
		box.italic = it;
		box.check = ck;
		box.size = sz;
		box.pos = p;
		box.width = ww;
		box.height = hh;
		box.color = cr;
		box.text = tx;
		box.font = ft;
		return box;
	}

	/**
	 * Each flag is true only for "true" in any letter case; any other text gives false, and a null
	 * flag string throws NullPointerException. The four numbers go through Integer.parseInt, so a
	 * non-integer throws NumberFormatException and no box is returned.
	 */
	public static LetterCheckBox newInstance(String tx,String p,String ww,String hh,String ft,String sz,String cr,String bo,String it,String ck){
		LetterCheckBox box = new LetterCheckBox();
		box.bold = bo.toLowerCase().equals("true");
		box.italic = it.toLowerCase().equals("true");
		box.check = ck.toLowerCase().equals("true");
		box.size = Integer.parseInt(sz);
		box.pos = Integer.parseInt(p);
		box.width = Integer.parseInt(ww);
		box.height = Integer.parseInt(hh);
		box.setColor(cr);
		box.text = tx;
		box.font = ft;
		return box;
	}

	/**
	 * Skips the first character and reads three three-digit decimal fields, e.g. "#005060200"
	 * gives red 5, green 60, blue 200. A null string, or one that is not exactly ten characters
	 * long, leaves the colour unchanged. A channel above 255 makes the Color constructor throw.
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
	 * Pads each channel to three digits, so red 5 becomes "005", the result always has ten
	 * characters, and setColor can read it back.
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
	public boolean getCheck(){
		return this.check;
	}
	public int getSize(){
		return this.size;
	}
	public String getText(){
		return this.text;
	}
	public String getFont(){
		return this.font;
	}
}
