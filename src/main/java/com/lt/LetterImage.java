/*
 * Holds one image placed on a page: its position index, x and y, width and height, and the image
 * bytes. The int-based setImage takes a file path, keeps it and stores the bytes that
 * DataBag.getFileBytes returns for it. The string-based setImage takes the image as text, converts
 * it with DataBag.translateBytes and leaves the path null. getImage turns the bytes back into text
 * through the byte[] overload of translateBytes.
 */
package com.lt;

public class LetterImage{
	private int pos = -1;
	private int x = -1;
	private int y = -1;
	private int width = -1;
	private int height = -1;
	private byte[] img = null;
	private String path = null;

	private LetterImage(){
	}

	public static LetterImage newInstance(){
		return new LetterImage();
	}

	public static LetterImage newInstance(String p,int pp,int x,int y,int w,int h){
		LetterImage image = new LetterImage();
		image.setImage(p,pp,x,y,w,h);
		return image;
	}

	public static LetterImage newInstance(String im,String p,String x,String y,String w,String h){
		LetterImage image = new LetterImage();
		image.setImage(im,p,x,y,w,h);
		return image;
	}

	public void setImage(String p,int pp,int x,int y,int w,int h){
		this.pos = pp;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.path = p;
		this.img = DataBag.getFileBytes(p);
	}	
	/**
	 * x and y stay -1 when given as the literal "NULL". Every other numeric string, including
	 * position, width and height, must parse as an integer, or NumberFormatException is thrown.
	 */
	public void setImage(String im,String p,String x,String y,String w,String h){
		this.pos = Integer.parseInt(p);
		if(!x.equals("NULL"))  this.x = Integer.parseInt(x);
		if(!y.equals("NULL"))  this.y = Integer.parseInt(y);
		this.width = Integer.parseInt(w);
		this.height = Integer.parseInt(h);
		this.img = DataBag.translateBytes(im);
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
	public String getPath(){
		return this.path;
	}
	public String getImage(){
		return DataBag.translateBytes(this.img);
	}
	public byte[] getImageBytes(){
		return this.img;
	}
}
