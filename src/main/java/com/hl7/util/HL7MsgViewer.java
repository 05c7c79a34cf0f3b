package com.hl7.util;

import com.hl7.core.DataManager;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class HL7MsgViewer extends JPanel
{
	private static final String VT = "\u000B";
	private static final String FS = "\u001C";
	private static final String CR = "\r";

	private int width = 640;
	private int height = 480;
	private JScrollPane scrollPane = null;
	private DefaultMutableTreeNode root = null;
	private DefaultTreeModel treeModel = null;

	private JTree tree = null;

	public HL7MsgViewer()
	{

		Dimension d = new Dimension(width, height);
		this.setSize(d);
		this.setPreferredSize(d);
		this.setMaximumSize(d);
		this.setMinimumSize(d);
		this.setLayout(null);

		tree = new JTree();
		tree.setSize(width, height);

		scrollPane = new JScrollPane(
			tree,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setSize(width, height);
		scrollPane.setBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY));
		scrollPane.setLocation(0, 0);
		this.add(scrollPane, 0);

		resetTree();
	}

	private int isValidate(String currentMsg)
	{
		if (currentMsg.endsWith(FS + CR))
		{
			return 2;
		}
		else if(currentMsg.endsWith(FS))
		{
			return 1;
		}
		else
		{
			return -1;
		}
	}

	private void resetTree()
	{
		root = new DefaultMutableTreeNode("HL7 Message");
		treeModel = new DefaultTreeModel(root);
		this.tree.setModel(treeModel);
	}


	public boolean setMessage(
		String _message,
		String _fieldSep,
		String _componentSep,
		String _subComponentSep,
		String _repeatSep,
		String _escapeChar)
	{
		if (_message == null)
		{
			resetTree();
			return false;
		}
		if (_fieldSep == null)
		{
			_fieldSep = "|";
		}
		if (_componentSep == null)
		{
			_componentSep = "^";
		}
		if (_subComponentSep == null)
		{
			_subComponentSep = "&";
		}
		if (_repeatSep == null)
		{
			_repeatSep = "~";
		}
		if (_escapeChar == null)
		{
			_escapeChar = "\\";
		}

		int msgTail = -1;
		if ((msgTail = isValidate(_message)) > -1)
		{

			if (_message.startsWith(VT))
			{
				_message = _message.substring(1);
			}
			String curMsgText = _message.substring(0, _message.length() - msgTail);

			resetTree();
			root.setUserObject(curMsgText);

			String[] areaMsgids = DataManager.split(curMsgText, "\r\n");
			for (int i = 0; i < areaMsgids.length; i++)
			{
				DefaultMutableTreeNode newMessageNode = null;
				newMessageNode = new DefaultMutableTreeNode("Message " + i + ": " + areaMsgids[i]);
				root.add(newMessageNode);

				String[] msgSegs = DataManager.split(areaMsgids[i], "\r");
				for (int segCount = 0; segCount < msgSegs.length; segCount++)
				{
					String[] msgFlds = DataManager.split(msgSegs[segCount], _fieldSep);
					if (msgFlds.length < 1 || (msgFlds.length == 1 && msgFlds[0].trim().length() < 1))
					{
						continue;
					}
					DefaultMutableTreeNode newSegNode =  new DefaultMutableTreeNode("Segment: " + msgFlds[0]);
					newMessageNode.add(newSegNode);

					for (int fldCount = 1; fldCount < msgFlds.length; fldCount++)
					{
						String[] fldRepFlds = DataManager.split(msgFlds[fldCount], _repeatSep);
						if (fldRepFlds.length > 1 && !msgFlds[fldCount].equals("^~\\&"))
						{
							for (int k = 0; k < fldRepFlds.length; k++)
							{
								DefaultMutableTreeNode rfldNode0 = new DefaultMutableTreeNode("Field " + fldCount + "-" + k + ": " + fldRepFlds[k]);
								newSegNode.add(rfldNode0);
								String[] compFlds =
									DataManager.split(
										fldRepFlds[k],
										_componentSep);
								if (compFlds.length > 1)
								{
									for (int j = 0; j < compFlds.length; j++)
									{
										DefaultMutableTreeNode compFldNode =
											new DefaultMutableTreeNode(
												"Component "
													+ j
													+ ": "
													+ ((compFlds[j].equals("")) ? "Empty" : compFlds[j]));
										rfldNode0.add(compFldNode);


										String[] subCompFlds =
											DataManager.split(
												compFlds[j],
												_subComponentSep);
										if (subCompFlds.length > 1)
										{
											for (int v = 0; v < subCompFlds.length; v++)
											{
												DefaultMutableTreeNode subCompFldNode =
													new DefaultMutableTreeNode(
														"Sub Component "
															+ j
															+ "-"
															+ v
															+ ": "
															+ ((subCompFlds[v].equals("")) ? "Empty" : subCompFlds[v]));
												compFldNode.add(subCompFldNode);

												subCompFldNode = null;
											}
										}

										compFldNode = null;
										subCompFlds = null;

									}

								}

								rfldNode0 = null;
								compFlds = null;

							}

							fldRepFlds = null;

						}
						else
						{
							DefaultMutableTreeNode fldNode0 = null;
							fldNode0 =
								new DefaultMutableTreeNode(
									"Field "
										+ fldCount
										+ ": "
										+ ((msgFlds[fldCount].equals("")) ? "Empty" : msgFlds[fldCount]));
							newSegNode.add(fldNode0);

							String[] compFlds =
								DataManager.split(
									msgFlds[fldCount],
									_componentSep);
							if (compFlds.length > 1
								&& !msgFlds[fldCount].equals("^~\\&"))
							{
								for (int j = 0; j < compFlds.length; j++)
								{
									DefaultMutableTreeNode compFldNode =
										new DefaultMutableTreeNode(
											"Component "
												+ j
												+ ": "
												+ ((compFlds[j].equals("")) ? "Empty" : compFlds[j]));
									fldNode0.add(compFldNode);

									String[] subCompFlds =
										DataManager.split(
											compFlds[j],
											_subComponentSep);
									if (subCompFlds.length > 1)
									{

										for (int v = 0; v < subCompFlds.length; v++)
										{
											DefaultMutableTreeNode subCompFldNode =
												new DefaultMutableTreeNode(
													"Sub Component "
														+ j
														+ "-"
														+ v
														+ ": "
														+ ((subCompFlds[v].equals("")) ? "Empty" : subCompFlds[v]));
											compFldNode.add(subCompFldNode);
											subCompFldNode = null;
										}
									}

									compFldNode = null;
									subCompFlds = null;
								}

							}

							fldNode0 = null;
							compFlds = null;
							fldRepFlds = null;
						}
					}

					newSegNode = null;
					msgFlds = null;
				}

				msgSegs = null;
				newMessageNode = null;
			}

			areaMsgids = null;

			return true;
		}
		else
		{
			return false;
		}
	}

	public void doLayout()
	{
		Dimension d = this.getSize();
		this.width = d.width;
		this.height = d.height;
		this.tree.setSize(d);
		this.scrollPane.setSize(d);

	}

}
