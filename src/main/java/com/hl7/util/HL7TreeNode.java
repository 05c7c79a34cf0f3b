/*
 * Tree node for one HL7 level that stores a level constant, a name and a value and displays them
 * as the name, two spaces and the value. Only the message set, message and segment levels allow
 * children.
 */
package com.hl7.util;

import javax.swing.tree.DefaultMutableTreeNode;

public class HL7TreeNode extends DefaultMutableTreeNode{
	public final static int MESSAGE_SET = 0;
	public final static int MESSAGE = 1;
	public final static int SEGMENT = 2;
	public final static int FIELD = 3;
	public final static int COMPONENT = 4;
	public final static int SUB_COMPONENT = 5;
	
	private int level;
	private String name;
	private String value;
	
	public HL7TreeNode(int level,String name,String value)
	{
		super(name + "  " + value);
		this.level = level;
		this.name = name;
		this.value = value;
		setAllowsChildren(level < FIELD);

	}
	
	/**
	 * Overrides DefaultMutableTreeNode.getLevel, which would otherwise give the depth from the
	 * root; here it returns the constant passed to the constructor.
	 */
	public int getLevel()
	{
		return level;
	}
	
	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
		// Keeps the display text in step with the new value.
		setUserObject(name + "  " + this.value);
	}
	//从显示文本中取出当前值
	public String getCurrentValue(){
		// Reads from the displayed text, which can differ from value if the user object was
		// replaced elsewhere, for example by tree editing.
		String content = this.toString();
		//去掉name
		int ps = content.indexOf(" ");
		// For example, "PID  abc" gives ps 3, substring(4) gives " abc", and trim gives "abc";
		// with no space at all, the stored value is returned.
		if (ps > 0){
			return content.substring(ps + 1).trim(); 
		}else{
			return this.value;
		}
	}
}
