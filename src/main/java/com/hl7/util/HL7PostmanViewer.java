/*
 * Shows the progress of outgoing requests in a fixed-layout Swing panel, with a request list on
 * the left, a detail area on the right and a scrolling status log along the bottom. The callbacks
 * acceptRequest, sendRequest, senderReplay and errorInformation record times and messages for a
 * request ID in an inner ReqMsg. All but errorInformation also append a line to the status log.
 * Selecting an ID in the request list fills the detail labels and exception list from its ReqMsg,
 * and double-clicking the Message or Reply label opens the stored text in a dialog. requestModel
 * and reqMsgList are parallel: entry i of each belongs to the same request, and every lookup by ID
 * relies on that.
 */
package com.hl7.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class HL7PostmanViewer extends JPanel implements ActionListener, ListSelectionListener, MouseListener, HL7PostmanIntf{
	private static final long serialVersionUID = 20090122163005L;
	//定义panel的大小
	private int width = 640;
	private int height = 480;
	//定义消息显示窗体和dialog
	private HL7MsgViewer msgViewer = null;
	private JDialog msgDialog = null;
	//记录当前请求的消息体
	private ReqMsg reqMessage = null;
	
	/**
	 * Holds the displayed IDs and must stay index-aligned with reqMsgList, which the first
	 * acceptRequest creates.
	 */
	private DefaultListModel requestModel = null;
	private DefaultListModel errorModel = null;
	private DefaultListModel statusModel = null;
	private JButton clearButton = null;
	private JButton clearAllButton = null;
	private JLabel reqTime = null;
	private JLabel msgTime = null;
	private JLabel rlyTime = null;
	private JList requestList = null;
	private JList errorList = null;
	private JList statusList = null;
	private JScrollPane requestPane = null;
	private JScrollPane errorPane = null;
	private JScrollPane statusPane = null;
	private JPanel requestPanel = null;
	private JPanel detailPanel = null;
	private JPanel timeLinePanel = null;
	//定义请求消息队列
	private ArrayList reqMsgList = null; 
	//构造面板
	public HL7PostmanViewer(){
		super();
		//初始化消息体显示组件
		msgViewer = new HL7MsgViewer();
		msgDialog = new JDialog();
		msgDialog.getContentPane().add(msgViewer);
		msgDialog.pack();
		//初始化自身
		Dimension ldDim = new Dimension(width,height);
		this.setSize(ldDim);
		this.setPreferredSize(ldDim);
		this.setMaximumSize(ldDim);
		this.setMinimumSize(ldDim);
		// With a null layout nothing is sized automatically, so each child gets an explicit size
		// and location here and again in doLayout, using the same formulas.
		this.setLayout(null);
		//初始化请求列表
		Dimension rqDim = new Dimension(width / 3,(height - (height / 3)));
		requestPanel = new JPanel();
		requestPanel.setBorder(BorderFactory.createTitledBorder("Request List"));
		requestPanel.setSize(rqDim);
		requestPanel.setPreferredSize(rqDim);
		requestPanel.setMaximumSize(rqDim);
		requestPanel.setMinimumSize(rqDim);
		requestPanel.setLayout(null);
		this.add(requestPanel,0);
		Dimension rlDim = new Dimension((width / 3) - 10,(height - (height /3) - 65));
		requestModel = new DefaultListModel();
		requestList = new JList(requestModel);
		requestList.setSize(rlDim);
		requestList.addListSelectionListener(this);
		requestPane = new JScrollPane(requestList,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		requestPane.setSize(rlDim);
		requestPane.setLocation(5,20);
		requestPanel.add(requestPane,0);
		clearButton = new JButton("Deselect");
		// Each button takes half the list width, 101 at the default size; the second starts 3
		// pixels past the first one's right edge, at x 108.
		clearButton.setSize(((width / 3) - 10) / 2,30);
		clearButton.setLocation(4,(height - (height / 3) - 40));
		clearButton.addActionListener(this);
		requestPanel.add(clearButton,1);
		clearAllButton = new JButton("Delete Request");
		clearAllButton.setSize(((width / 3) - 10) / 2,30);
		clearAllButton.setLocation(7 + ((width / 3) - 10) / 2,(height - (height / 3) - 40));
		clearAllButton.addActionListener(this);
		requestPanel.add(clearAllButton,2);
		//初始化消息处理显示列表
		Dimension dlDim = new Dimension(width - (width / 3),height - (height /3));
		detailPanel = new JPanel();
		detailPanel.setBorder(BorderFactory.createTitledBorder("Detail List"));
		detailPanel.setSize(dlDim);
		detailPanel.setPreferredSize(dlDim);
		detailPanel.setMaximumSize(dlDim);
		detailPanel.setMinimumSize(dlDim); 
		detailPanel.setLayout(null);
		detailPanel.setLocation(width /3,0);
		this.add(detailPanel,1);
		Dimension rtDim = new Dimension(width - (width / 3) - 20,25);
		Font timeFont = new Font("Arail",Font.BOLD,12);
		reqTime = new JLabel("Request Time");
		reqTime.setSize(rtDim);
		reqTime.setLocation(10,20);
		reqTime.setBackground(Color.darkGray);
		reqTime.setForeground(Color.WHITE);
		reqTime.setFont(timeFont);
		reqTime.setHorizontalAlignment(SwingConstants.CENTER);
		reqTime.setOpaque(true);
		detailPanel.add(reqTime,0);
		Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
		msgTime = new JLabel("Message");
		msgTime.setSize(rtDim);
		msgTime.setLocation(10,60);
		msgTime.setBackground(Color.darkGray);
		msgTime.setForeground(Color.WHITE);
		msgTime.setFont(timeFont);
		msgTime.setHorizontalAlignment(SwingConstants.CENTER);
		msgTime.setOpaque(true);
		msgTime.setCursor(handCursor);
		msgTime.addMouseListener(this);
		detailPanel.add(msgTime,1);
		rlyTime = new JLabel("Reply");
		rlyTime.setSize(rtDim);
		rlyTime.setLocation(10,100);
		rlyTime.setBackground(Color.darkGray);
		rlyTime.setForeground(Color.WHITE);
		rlyTime.setFont(timeFont);
		rlyTime.setHorizontalAlignment(SwingConstants.CENTER);
		rlyTime.setOpaque(true);
		rlyTime.setCursor(handCursor);
		rlyTime.addMouseListener(this);
		detailPanel.add(rlyTime,2);
		// The exception pane takes the space left below the three labels, 407x170 at the default
		// size, starting at y 140.
		Dimension dlsDim = new Dimension(width - (width / 3) - 20,(height - (height /3) - 150));
		errorModel =  new DefaultListModel();
		errorList = new JList(errorModel);
		errorList.setSize(dlsDim);
		errorList.addListSelectionListener(this);
		errorPane = new JScrollPane(errorList,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		errorPane.setBorder(BorderFactory.createTitledBorder("Exception Information"));
		errorPane.setSize(dlsDim);
		errorPane.setLocation(10,140);
		detailPanel.add(errorPane,3);
		//设置组件隐藏
		reqTime.setVisible(false);
		msgTime.setVisible(false);
		rlyTime.setVisible(false);
		errorPane.setVisible(false);
		//初始化消息处理时间轴显示
		Dimension lnDim = new Dimension(width,height / 3);
		timeLinePanel = new JPanel();
		timeLinePanel.setBorder(BorderFactory.createTitledBorder("Sender Status"));
		timeLinePanel.setSize(lnDim);
		timeLinePanel.setPreferredSize(lnDim);
		timeLinePanel.setMaximumSize(lnDim);
		timeLinePanel.setMinimumSize(lnDim); 
		timeLinePanel.setLayout(null);
		timeLinePanel.setLocation(0,height - (height /3));
		this.add(timeLinePanel,2);
		Dimension ltlLdDim = new Dimension(width - 10,(height / 3) - 30);
		statusModel = new DefaultListModel();
		statusList = new JList(statusModel);
		statusList.setSize(ltlLdDim);
		statusList.addListSelectionListener(this);
		statusPane = new JScrollPane(statusList,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		statusPane.setSize(ltlLdDim);
		statusPane.setLocation(5,20);
		timeLinePanel.add(statusPane,0);
	}
	/**
	 * 接受请求，在请求面板现实，注意，参数的ID是对应关系
	 * @param reqID 消息请求ID
	 * @param recvelT 接受时间
	 */
	public void acceptRequest(String reqID,long recvelT){
		// Created on first use; until then requestModel is empty, so the other callbacks get -1
		// from indexOf and never touch the null list.
		if (reqMsgList == null){
			reqMsgList = new ArrayList();
		}
		ReqMsg msg = new ReqMsg();
		msg.reqID = reqID;
		msg.initT = recvelT;
		// A repeated ID adds neither a new ReqMsg nor a new model entry, so the model and the list
		// keep lining up by index.
		if (!requestModel.contains(reqID)){
			reqMsgList.add(msg);
			requestModel.addElement(reqID);
		}
		// The status line is logged even for a repeated ID.
		statusModel.addElement("Sender accept request " + reqID + " at " + new Date(recvelT));
	}
	/**
	 * 发送消息请求
	 * @param reqID 消息请求ID
	 * @param msg 消息体
	 * @param sentT 发送时间
	 */
	public void sendRequest(String reqID,String msg,long sentT){
		// The index in requestModel is also the index of the matching ReqMsg; an unknown ID is
		// ignored and gets no log line.
		int idx = requestModel.indexOf(reqID);
		if (idx != -1){
			ReqMsg reqMsg = (ReqMsg)reqMsgList.get(idx);
			reqMsg.msg = msg;
			reqMsg.msgT = sentT;
			statusModel.addElement("Request message " + reqID + " sent at " + new Date(sentT));
		}
	}
	/**
	 * 请求的回复消息
	 * @param reqID 消息请求ID
	 * @param msg 消息回复
	 * @param replyT 消息回复及处理完毕时间
	 */
	public void senderReplay(String reqID,String msg,long replyT){
		// As in sendRequest, unknown IDs are dropped; a second reply overwrites the stored reply
		// and its time.
		int idx = requestModel.indexOf(reqID);
		if (idx != -1){
			ReqMsg reqMsg = (ReqMsg)reqMsgList.get(idx);
			reqMsg.reply = msg;
			reqMsg.replyT = replyT;
			statusModel.addElement("Reply message of " + reqID + " received at " + new Date(replyT));
		}
	}
	/**
	 * 消息不正常信息显示
	 * @param reqID 消息请求ID
	 * @param errorMsg 错误提示信息
	 * @param errorT 错误时间
	 */
	public void errorInformation(String reqID,String errorMsg,long errorT){
		// Errors are only stored on the ReqMsg, not logged; they appear in the exception list the
		// next time valueChanged rebuilds it for this request.
		int idx = requestModel.indexOf(reqID);
		if (idx != -1){
			ReqMsg reqMsg = (ReqMsg)reqMsgList.get(idx);
			reqMsg.addInfo(errorMsg,errorT);
		}
	}
	
	/**
	 * Swing calls this when the panel is laid out, for example after a resize. It repeats the
	 * constructor's size formulas with the new width and height so the proportions hold. Only
	 * sizes and positions that depend on width or height are recomputed; fixed offsets such as y
	 * 20 or y 140 keep their constructor values.
	 */
	public void doLayout(){ 
		//取得新的显示尺寸 
		Dimension ldDim = this.getSize();
		width = ldDim.width;
		height = ldDim.height;
		//重新定义请求列表组件的尺寸
		Dimension rqDim = new Dimension(width / 3,(height - (height / 3)));
		requestPanel.setSize(rqDim);
		Dimension rlDim = new Dimension((width / 3) - 10,(height - (height /3) - 65));
		requestList.setSize(rlDim);
		requestPane.setSize(rlDim);
		clearButton.setSize(((width / 3) - 10) / 2,30);
		clearButton.setLocation(4,(height - (height / 3) - 40));
		clearAllButton.setSize(((width / 3) - 10) / 2,30);
		clearAllButton.setLocation(7 + ((width / 3) - 10) / 2,(height - (height / 3) - 40));
		//重新定义消息处理显示列表
		Dimension dlDim = new Dimension(width - (width / 3),height - (height /3));
		detailPanel.setSize(dlDim);
		detailPanel.setLocation(width /3,0);
		Dimension rtDim =  new Dimension(width - (width / 3) - 20,25);
		reqTime.setSize(rtDim);
		msgTime.setSize(rtDim);
		rlyTime.setSize(rtDim);
		Dimension dlsDim = new Dimension(width - (width / 3) - 20,(height - (height /3) - 150));
		errorList.setSize(dlsDim);
		errorPane.setSize(dlsDim);
		//重新定义消息处理时间轴显示
		Dimension lnDim = new Dimension(width,height / 3);
		timeLinePanel.setSize(lnDim);
		timeLinePanel.setLocation(0,height - (height /3));
		Dimension ltlLdDim = new Dimension(width - 10,(height / 3) - 30);
		statusPane.setSize(ltlLdDim);
	}
	
	public void actionPerformed(ActionEvent actionEvent){
		Object eventSource = actionEvent.getSource();
		// Deselect clears the selection and hides the details and the dialog; the model and the
		// stored requests are left untouched.
		if (eventSource.equals(clearButton)){
			requestList.clearSelection();
			reqTime.setVisible(false);
			msgTime.setVisible(false);
			rlyTime.setVisible(false);
			errorPane.setVisible(false);
			msgDialog.setVisible(false);
			reqMessage = null;
		}else if (eventSource.equals(clearAllButton)){
			//删除选中的请求，从后往前删除以免索引偏移
			int[] indeces = requestList.getSelectedIndices();
			if (indeces != null && indeces.length > 0){
				// For example, with selected indices {1,3}, removing 3 first leaves 1 in place,
				// whereas removing 1 first would shift the entry at 3 to 2. The same index is
				// removed from both lists to keep them aligned.
				for (int i = indeces.length - 1;i >= 0;i--){
					requestModel.remove(indeces[i]);
					reqMsgList.remove(indeces[i]);
				}
			}
		}
	}
	
	/**
	 * Only requestList selections are handled; events from the exception and status lists fall
	 * through.
	 */
	public void valueChanged(ListSelectionEvent lsEvent){
		Object source = lsEvent.getSource();
		if (source.equals(requestList)){
			// When several rows are selected, getSelectedIndex gives the lowest index, so the
			// details follow the first of them; -1 after clearSelection changes nothing.
			int idx = requestList.getSelectedIndex();
			if (idx != -1){
				reqMessage = (ReqMsg)reqMsgList.get(idx);
				// Cross-checks the ID at idx in both lists; if they disagree, the details are
				// hidden instead of showing another request's data.
				if (reqMessage.reqID.equals((String)requestModel.get(idx))){
					reqTime.setText("Request start from: " + new Date(reqMessage.initT));
					// -1 is the ReqMsg default, meaning sendRequest has not yet run for this ID;
					// replyT works the same way for senderReplay.
					if (reqMessage.msgT != -1){
						msgTime.setText("Message sent at: " + new Date(reqMessage.msgT));
					}else{
						msgTime.setText("Message pending for send");
					}
					if (reqMessage.replyT != -1){
						rlyTime.setText("Message reply at: " + new Date(reqMessage.replyT));
					}else{
						rlyTime.setText("Waiting for reply");
					}
					// Empties the exception list before it is refilled, repeating while any
					// entries remain.
					do{
						errorModel.removeAllElements();
					}while (errorModel.size() > 0);
					if (reqMessage.info != null){
						int size = reqMessage.info.size();
						// addInfo fills info and infoTime together, so position i pairs a message
						// with its time; each row reads as the date, a colon, then the message.
						for (int i = 0;i < size;i++){
							errorModel.addElement(new Date(((Long)reqMessage.infoTime.get(i)).longValue()) + ": "
									+ (String)reqMessage.info.get(i));
						}						
					}
					reqTime.setVisible(true);
					msgTime.setVisible(true);
					rlyTime.setVisible(true);
					errorPane.setVisible(true);
				}else{
					reqTime.setVisible(false);
					msgTime.setVisible(false);
					rlyTime.setVisible(false);
					errorPane.setVisible(false);					
				}
			}
		}
	}
	
	/**
	 * Needs two or more clicks and stored text; the Message label opens reqMessage.msg and the
	 * Reply label opens reqMessage.reply in the shared dialog.
	 */
	public void mouseClicked(MouseEvent me){
		Object eventSource = me.getSource();
		if (eventSource.equals(msgTime)){
			if (me.getClickCount() >= 2 && reqMessage.msg != null){
				msgDialog.setTitle("Message Viewer");
				msgViewer.setMessage(reqMessage.msg,null,null,null,null,null);
				msgDialog.setVisible(true);
			}
		}else if (eventSource.equals(rlyTime)){
			if (me.getClickCount() >= 2 && reqMessage.reply != null){
				msgDialog.setTitle("Reply Viewer");
				msgViewer.setMessage(reqMessage.reply,null,null,null,null,null);
				msgDialog.setVisible(true);
			}
		}
	}

	/**
	 * Hover feedback for the two clickable labels; mouseExited restores the constructor's dark
	 * gray and white.
	 */
	public void mouseEntered(MouseEvent me){
		Object eventSource = me.getSource();
		if (eventSource.equals(msgTime)){
			msgTime.setBackground(Color.ORANGE);
			msgTime.setForeground(Color.DARK_GRAY);
		}else if (eventSource.equals(rlyTime)){
			rlyTime.setBackground(Color.ORANGE);
			rlyTime.setForeground(Color.DARK_GRAY);
		}
	}
	
	public void mouseExited(MouseEvent me){
		Object eventSource = me.getSource();
		if (eventSource.equals(msgTime)){
			msgTime.setBackground(Color.darkGray);
			msgTime.setForeground(Color.WHITE);
		}else if (eventSource.equals(rlyTime)){
			rlyTime.setBackground(Color.darkGray);
			rlyTime.setForeground(Color.WHITE);
		}		
	}
	public void mousePressed(MouseEvent me){
		
	}
	public void mouseReleased(MouseEvent me){
		
	}
	
	//请求消息体，包含实际消息及回复消息
	private class ReqMsg{
		/**
		 * Times are epoch milliseconds as passed to the callbacks; -1 means that step has not
		 * happened yet.
		 */
		private long initT = -1;
		private long msgT = -1;
		private long replyT  = -1;
		private String reqID = null;
		private String msg = null;
		private String reply = null;
		/**
		 * Both lists are created together on the first addInfo and keep the same length, one time
		 * per message.
		 */
		private ArrayList infoTime = null;
		private ArrayList info = null;
		
		/**
		 * Appends an error message and its time; repeated messages are kept as separate entries.
		 */
		public void addInfo(String message,long errorT){
			if (info == null){
				info = new ArrayList();
				infoTime = new ArrayList();
			}
			info.add(message);
			infoTime.add(new Long(errorT));
		}
	} 
}
