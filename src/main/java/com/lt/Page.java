/*
 * Models one page as an optional header, a body and an optional footer, each a section that keeps
 * its own bounds and its lists of texts, images, check boxes, text fields and replacements. Items
 * are added through int-coded routing methods and read back through string-keyed getters.
 * importParts fills the sections from the children of an XML DOM node, creating the header or
 * footer on demand. The page id string also yields the page number handed to the footer.
 * cleanObject releases all three sections, after which the page holds none.
 */
package com.lt;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Page{
	private String pageID = null;
	private PageHeader header = null;
	private PageBody body = null;
	private PageFooter footer = null;

	private Page(){
	}

	/**
	 * The body is always created, but the header and footer exist only when their flags are set.
	 * The setters for a missing header or footer then do nothing.
	 */
	public static Page newInstance(String pgID,boolean isHeader,boolean isFooter){
		Page page = new Page();
		page.pageID = pgID;
		if(isHeader) page.header = PageHeader.newInstance();
		if(isFooter) page.footer = PageFooter.newInstance();
		page.body = PageBody.newInstance();
		return page;
	}

	public void setPageHeader(int x,int y,int w,int h){
		if(this.header!=null) this.header.setPageHeader(x,y,w,h);
	}
	public void setPageHeader(String x,String y,String w,String h){
		if(this.header!=null) this.header.setPageHeader(x,y,w,h);
	}

	/**
	 * Uses an empty style, which replaces any style set earlier.
	 */
	public void setPageBody(int x,int y,int w,int h){
		setPageBody(x,y,w,h,"");
	}

	public void setPageBody(int x,int y,int w,int h,String style){
		if(this.body!=null){
			this.body.setPageBody(x,y,w,h);
			this.body.setStyle(style);
		}	
	}

	public String getStyle(){
		if(this.body!=null){
			return this.body.getStyle();
		}
		return "";
	}

	public void setStyle(String value){
		if(this.body!=null){
			this.body.setStyle(value);
		}
	}


	public void setPageBody(String x,String y,String w,String h,String style){
		if(this.body!=null){
			this.body.setPageBody(x,y,w,h);
			this.body.setStyle(style);
		}	
	}

	/**
	 * Passes the number parsed from the page id, so on a page whose id has no leading number the
	 * footer receives -1.
	 */
	public void setPageFooter(boolean isLastPage,int x,int y,int w,int h){
		if(this.footer!=null) this.footer.setPageFooter(isLastPage,getPageNum(),x,y,w,h);
	}
	public void setPageFooter(String x,String y,String w,String h){
		if(this.footer!=null) this.footer.setPageFooter(getPageNum(),x,y,w,h);
	}

	/**
	 * Type 0 goes to the header and type 2 to the footer when that section exists. Any other type,
	 * or 0 or 2 on a page without that section, lands in the body. The other add methods route the
	 * same way.
	 */
	public void addText(int type,LetterText text){
		if(type == 0 && this.header!=null){
			this.header.addText(text);
		}else if(type == 2 && this.footer!=null){
			this.footer.addText(text);
		}else{
			this.body.addText(text);
		}
	}

	public void addImage(int type,LetterImage image){
		if(type == 0 && this.header!=null){
			this.header.addImage(image);
		}else if(type == 2 && this.footer!=null){
			this.footer.addImage(image);
		}else{
			this.body.addImage(image);
		}
	}

	public void addCheckBox(int type,LetterCheckBox box){
		if(type == 0 && this.header!=null){
			this.header.addCheckBox(box);
		}else if(type == 2 && this.footer!=null){
			this.footer.addCheckBox(box);
		}else{
			this.body.addCheckBox(box);
		}
	}

	public void addTextField(int type,LetterTextField field){
		if(type == 0 && this.header!=null){
			this.header.addTextField(field);
		}else if(type == 2 && this.footer!=null){
			this.footer.addTextField(field);
		}else{
			this.body.addTextField(field);
		}
	}

	public void addReplace(int type,LetterReplacement replacement){
		if(type == 0 && this.header!=null){
			this.header.addReplace(replacement);
		}else if(type == 2 && this.footer!=null){
			this.footer.addReplace(replacement);
		}else{
			this.body.addReplace(replacement);
		}
	}

	public boolean hasHeader(){
		return this.header!=null;
	}

	public boolean hasFooter(){
		return this.footer!=null;
	}

	/**
	 * Only "Header" and "Footer" pick those sections, and the match is case-sensitive; any other
	 * string, "Body" and "header" alike, reads the body. Callers must check hasHeader or hasFooter
	 * first, because a missing section is dereferenced directly. The same holds for every
	 * string-keyed getter below.
	 */
	public int getWidth(String type){
		if(type.equals("Header")) return this.header.getWidth();
		else if(type.equals("Footer")) return this.footer.getWidth();
		else return this.body.getWidth();
	}

	public int getHeight(String type){
		if(type.equals("Header")) return this.header.getHeight();
		else if(type.equals("Footer")) return this.footer.getHeight();
		else return this.body.getHeight();
	}

	public int getX(String type){
		if(type.equals("Header")) return this.header.getX();
		else if(type.equals("Footer")) return this.footer.getX();
		else return this.body.getX();
	}

	public int getY(String type){
		if(type.equals("Header")) return this.header.getY();
		else if(type.equals("Footer")) return this.footer.getY();
		else return this.body.getY();
	}


	public ArrayList getTextList(String type){
		if(type.equals("Header")) return this.header.getTextList();
		else if(type.equals("Footer")) return this.footer.getTextList();
		else return this.body.getTextList();
	}

	public ArrayList getImageList(String type){
		if(type.equals("Header")) return this.header.getImageList();
		else if(type.equals("Footer")) return this.footer.getImageList();
		else return this.body.getImageList();
	}

	public ArrayList getCheckBoxList(String type){
		if(type.equals("Header")) return this.header.getCheckBoxList();
		else if(type.equals("Footer")) return this.footer.getCheckBoxList();
		else return this.body.getCheckBoxList();
	}

	public ArrayList getTextFieldList(String type){
		if(type.equals("Header")) return this.header.getTextFieldList();
		else if(type.equals("Footer")) return this.footer.getTextFieldList();
		else return this.body.getTextFieldList();
	}

	public ArrayList getReplaceList(String type){
		if(type.equals("Header")) return this.header.getReplaceList();
		else if(type.equals("Footer")) return this.footer.getReplaceList();
		else return this.body.getReplaceList();
	}

	/**
	 * Returns null unless a footer exists and reports itself marked.
	 */
	public String getMark(){
		if(this.footer!=null && this.footer.isMarked()){
			return this.footer.getMark();
		}
		return null;
	}

	/**
	 * Walks the given child nodes once, in document order. For each node that has attributes, it
	 * reads Width, Height, X and Y (null when absent) and Style (empty when absent), then
	 * dispatches on the node name; names other than Header, Body and Footer are ignored. The
	 * returned flag is whatever the last processed section import returned, so a later result
	 * overwrites an earlier one. It is false when no section is found.
	 */
	public boolean importParts(NodeList nl,Node child,NamedNodeMap attrMap) throws Exception{
		boolean ret = false;
		Node part,x,y,style,width,height;
		String xx,yy,ww,hh,ss,type;
		int size;
		NamedNodeMap attr;
		NodeList nlSub;
		size = nl.getLength();	
		for(int i=0;i<size;i++){
			xx = null;
			yy = null;
			ww = null;
			hh = null;
			ss = "";
			part = nl.item(i);
			// Skips nodes without attributes, such as text nodes.
			if((attr=part.getAttributes())==null) continue;
			width = attr.getNamedItem("Width");
			if(width != null && width instanceof Node) ww = width.getNodeValue();
			height = attr.getNamedItem("Height");
			if(height != null && height instanceof Node) hh = height.getNodeValue();
			x = attr.getNamedItem("X");
			if(x != null && x instanceof Node) xx = x.getNodeValue();
			y = attr.getNamedItem("Y");
			if(y != null && y instanceof Node) yy = y.getNodeValue();
			style = attr.getNamedItem("Style");
			if(style != null && style instanceof Node) ss = style.getNodeValue();
			type = part.getNodeName();
			if("Header".equals(type)){
				// The header must exist before setPageHeader is called, because that setter
				// silently does nothing while the header is null.
				if(this.header == null) this.header = PageHeader.newInstance();
				setPageHeader(xx,yy,ww,hh);
				nlSub = part.getChildNodes();
				if(nlSub != null){
					ret = header.importHeader(nlSub,part,attr);
					nlSub = null;
				}
			}else if("Body".equals(type)){
				// Needs no create step, since newInstance always makes the body. The Style
				// attribute is applied to the page here and only here.
				setPageBody(xx,yy,ww,hh,ss);
				nlSub = part.getChildNodes();
				if(nlSub != null){
					ret = body.importBody(nlSub,part,attr);
					nlSub = null;
				}
			}else if("Footer".equals(type)){
				// Created first for the same reason as the header, so that the footer bounds and
				// page number are not silently dropped.
				if(this.footer == null) this.footer = PageFooter.newInstance();
				setPageFooter(xx,yy,ww,hh);
				nlSub = part.getChildNodes();
				if(nlSub != null){
					ret = footer.importFooter(nlSub,part,attr);
					nlSub = null;
				}
			}
		}
		return ret;
	}

	/**
	 * Each section clears its own contents before its reference is dropped. Afterwards hasHeader
	 * and hasFooter return false, and getStyle returns an empty string.
	 */
	public void cleanObject(){
		if(this.header != null) this.header.cleanObject();
		if(this.body != null) this.body.cleanObject();
		if(this.footer != null) this.footer.cleanObject();
		this.header = null;
		this.body = null;
		this.footer = null;
	}

	/**
	 * Accepts a plain number or a number followed by a bracket: "12" gives 12, and "12[2]" also
	 * gives 12. An id that starts with "[", has non-digits before the bracket, or cannot be parsed
	 * in any other way gives -1.
	 */
	public int getPageNum(){
		try{
			return Integer.parseInt(this.pageID);
		}catch(Exception ee){
			//Handle the page id.[*]
			int index = this.pageID.indexOf("[");
			if(index>0){
				try{
					return Integer.parseInt(this.pageID.substring(0,index));
				}catch(Exception e){
					return -1;
				}
			}
		}
		return -1;
	}
	public String getPageID(){
		return this.pageID;
	}
	public PageHeader getHeader(){
		return this.header;
	}
	public PageBody getBody(){
		return this.body;
	}
	public PageFooter getFooter(){
		return this.footer;
	}
}
