/*
 * Describes one placeholder to be replaced: an id, a type, the replacement content, and the
 * position, length, x, y, width and height it covers. Both filled newInstance overloads build an
 * empty object and pass the values to the matching setReplacement. Because that setter overwrites
 * every field, a reused object keeps nothing from an earlier call.
 */
package com.lt;

public class LetterReplacement{
	private int pos = -1;
	private int x = -1;
	private int y = -1;
	private int width = -1;
	private int height = -1;
	private int length = -1;
	private String id = null;
	private String type = null;
	private String content = null;

	private LetterReplacement(){
	}

	public static LetterReplacement newInstance(){
		return new LetterReplacement();
	}

	public static LetterReplacement newInstance(String id,int p,int l,int x,int y,int w,int h,String type,String content){
		LetterReplacement replacement = new LetterReplacement();
		replacement.setReplacement(id,p,l,x,y,w,h,type,content);
		return replacement;
	}

	public static LetterReplacement newInstance(String id,String p,String l,String x,String y,String w,String h,String type,String content){
		LetterReplacement replacement = new LetterReplacement();
		replacement.setReplacement(id,p,l,x,y,w,h,type,content);
		return replacement;
	}

	public void setReplacement(String id,int p,int l,int x,int y,int w,int h,String type,String content){
		this.id = id;
		this.pos = p;
		this.length = l;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.type = type;
		this.content = content;
	}
	/**
	 * All six numeric strings go through Integer.parseInt with no special case, so an empty or
	 * non-numeric x or y throws NumberFormatException. The id, type and content are stored as
	 * given, null included. Fields assigned before a failing parse keep their new values; for
	 * example, a bad length leaves the id and position already replaced.
	 */
	public void setReplacement(String id,String p,String l,String x,String y,String w,String h,String type,String content){
		this.id = id;
		this.pos = Integer.parseInt(p);
		this.length = Integer.parseInt(l);
		this.x = Integer.parseInt(x);
		this.y = Integer.parseInt(y);
		this.width = Integer.parseInt(w);
		this.height = Integer.parseInt(h);
		this.type = type;
		this.content = content;
	}

	public String getID(){
		return this.id;
	}
	public int getPosition(){
		return this.pos;
	}
	public int getX(){
		return this.x;
	}
	public int getY(){
		return this.y;
	}
	public int getWidth(){
		return this.width;
	}
	public int getHeight(){
		return this.height;
	}
	public int getLength(){
		return this.length;
	}
	public String getType(){
		return this.type;
	}
	public String getContent(){
		return this.content;
	}
	/**
	 * Lists only id, type, content and length. Position and geometry are left out, and null fields
	 * print as "null".
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("LetterReplacement[ID=");
		sb.append(this.id);
		sb.append(", Type=");
		sb.append(this.type);
		sb.append(", Content=");
		sb.append(this.content);
		sb.append(", Length=");
		sb.append(this.length);
		sb.append("]");
		return sb.toString();
	}
}
