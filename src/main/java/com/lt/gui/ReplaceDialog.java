/*
 * Builds a fixed-size panel, shown inside a modal dialog, with two tabs for defining text and
 * image replacements over a selected range. openDialog records the range and the template text,
 * then blocks on the modal dialog until Add or Cancel hides it. On Add, actionPerformed works out
 * a tag from the chosen combo item. It records the tag in the text or image map and list, then
 * passes the tag, its value and the range to the registered LetterPanelListeners. Every close
 * resets the range to -1. addReplaceText and addReplaceImage preload earlier entries, and
 * getReplaceText and getReplaceImage hand back the maps.
 */
package com.lt.gui;

import com.lt.DataBag;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import ncase.util.DicomDict;
import ncase.util.NCaseUI;

/** a dialog for set the replace string or image dimension */
public class ReplaceDialog extends JPanel implements ActionListener{
	
	private static final long serialVersionUID = 20080819152425L;
	
	/**
	 * Character range of the text being replaced, copied from openDialog's offset array and handed
	 * to each listener call; -1 means no open request.
	 */
	private int start = -1;
	private int end = -1;
	
	private Dimension dimension = null;
	private DefaultComboBoxModel dcm = null;
	private DefaultComboBoxModel itdcm = null; //image template dcm
	private DefaultListModel textDLM = null;
	private DefaultListModel imgeDLM = null;
	/**
	 * Maps each text tag to its template text; created lazily on the first Add or preload, so it
	 * can be null.
	 */
	private HashMap textMap = null;
	/**
	 * Maps each image tag to an int[]{width, height}; also created lazily.
	 */
	private HashMap imageMap = null;
	private JButton setTextBut = null;
	private JButton canTextBut = null;
	private JButton setImgeBut = null;
	private JButton canImgeBut = null;
	private JComboBox textReplaceBox = null;
	private JComboBox imgeReplaceBox = null;
	private JDialog replaceDialog = null;
	private JList textList = null;
	private JList imgeList = null;
	private JScrollPane textSamplePane = null;
	private JScrollPane textScrollPane = null;
	private JScrollPane imgeScrollPane = null;
	private JSpinner widthSpander = null;
	private JSpinner heightSpander = null;
	private JTabbedPane tabbedPane = null;
	private JTextArea textSample = null;
	/**
	 * LetterPanelListener instances notified on Add, in registration order; null until the first
	 * addLetterPanelListener call.
	 */
	private Vector listeners = null;
	/**
	 * Static, so the counter is shared by every ReplaceDialog and keeps growing for the life of
	 * the class; it is inserted into tags picked from a template.
	 */
	private static int nextReplacementInstance = 0;
	private String sampleText = null;


	/**
	 * Pins the panel to the given size in all four size hints and uses absolute positioning, so
	 * every child is placed by hand in setupPanel.
	 */
	public ReplaceDialog(Dimension dimension){
		
		this.dimension = dimension;
		
		setSize(this.dimension);
		setPreferredSize(this.dimension);
		setMaximumSize(this.dimension);
		setMinimumSize(this.dimension);
		setLayout(null);
		setupPanel();
		
	}//ReplaceDialog()
	
	
	private void setupPanel(){
		
		//text replace panel
		tabbedPane = new JTabbedPane();
		tabbedPane.setSize(this.dimension.width,this.dimension.height);
		tabbedPane.setLocation(0,0);

		int offset = 4;
		// Width of each of the two columns, leaving a 4-pixel gap at the left, middle and right;
		// for a width of 400 this gives (400-12)/2 = 194, so the right column starts at x =
		// 2*4+194 = 202.
		int sh = (this.dimension.width - 3*offset)/2;
		
		JPanel textPanel = new JPanel();
		textPanel.setSize(this.dimension);
		textPanel.setPreferredSize(this.dimension);
		textPanel.setMaximumSize(this.dimension);
		textPanel.setMinimumSize(this.dimension);
		textPanel.setLayout(null);		
		tabbedPane.add("Text Replacement", textPanel);
		
		textDLM = new DefaultListModel();
		textList = new JList(textDLM);
		textList.setSize(sh, this.dimension.height - 40);
		textScrollPane = new JScrollPane(textList,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		textScrollPane.setSize(sh, this.dimension.height - 40);
		textScrollPane.setLocation(5,5);
		textPanel.add(textScrollPane,0);
		
		// Each child is added at an explicit z-order index equal to the current child count, so
		// components are appended in order.
		int position = 1;
		
		JLabel sampleLabel = new JLabel("Template Text");
		sampleLabel.setSize(100, 25);
		sampleLabel.setLocation(2*offset + sh, 0);
		textPanel.add(sampleLabel, position++);
		
		textSample = new JTextArea();
		textSample.setSize(sh, 50);
		textSample.setLineWrap(true);
		textSample.setWrapStyleWord(true);		
		textSamplePane = new JScrollPane(textSample,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		textSamplePane.setSize(sh, 50);
		textSamplePane.setLocation(2*offset + sh, 25);
		textPanel.add(textSamplePane, position++);
		
		JLabel replaceLabel = new JLabel("Replacement Tag");
		replaceLabel.setSize(100, 25);
		replaceLabel.setLocation(2*offset + sh,75);
		textPanel.add(replaceLabel, position++);
		
		// add replacement template
		dcm = new DefaultComboBoxModel();		
		// default template
		for(int i =0; i < DicomDict.TEMPLATE_ALIASES.length;i++){
			String[] alias = DicomDict.TEMPLATE_ALIASES[i];
			// Default entries read "second,first" from each alias pair; the part before the first
			// comma is what actionPerformed copies into the template text when the entry is
			// picked.
			dcm.addElement(new StringBuffer().append(alias[1]).append(",").append(alias[0]).toString());
		}
		
		// customize template
		if(DataBag.REP_TAG != null){
			Set keys = DataBag.REP_TAG.keySet();
			for(Object key:keys){
				dcm.addElement(key);
			}	
		}
		// Kept after the templates; selecting this literal makes actionPerformed generate a fresh
		// tag instead of using a template.
		dcm.addElement("Generate");
		
		textReplaceBox = new JComboBox(dcm);
		textReplaceBox.setSize(sh, 25);
		textReplaceBox.setLocation(2*offset + sh, 100);
		// Only the text combo listens, so picking an item fills the template text; the image combo
		// has no listener.
		textReplaceBox.addActionListener(this);
		textPanel.add(textReplaceBox, position++);

		setTextBut = new JButton("Add");
		setTextBut.setSize(70, 25);
		setTextBut.setLocation(2*offset + sh, 140);
		setTextBut.addActionListener(this);
		textPanel.add(setTextBut, position++);
		
		canTextBut = new JButton("Cancel");
		canTextBut.setSize(70, 25);
		canTextBut.setLocation(3*offset + sh + 70, 140);
		canTextBut.addActionListener(this);
		textPanel.add(canTextBut, position++);
		
		// image replace panel
		position = 0;

		JPanel imagePanel = new JPanel();
		imagePanel.setSize(this.dimension);
		imagePanel.setPreferredSize(this.dimension);
		imagePanel.setMaximumSize(this.dimension);
		imagePanel.setMinimumSize(this.dimension);
		imagePanel.setLayout(null);	
		tabbedPane.add("Image Replacement", imagePanel);
		
		imgeDLM = new DefaultListModel();
		imgeList = new JList(imgeDLM);
		imgeList.setSize(sh, this.dimension.height - 40);
		imgeScrollPane = new JScrollPane(imgeList,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		imgeScrollPane.setSize(sh, this.dimension.height - 40);
		imgeScrollPane.setLocation(5,5);
		imagePanel.add(imgeScrollPane,position++);
		
		JLabel sizeLabel = new JLabel("Replace Info");
		sizeLabel.setSize(100, 25);
		sizeLabel.setLocation(2*offset + sh, 0);
		imagePanel.add(sizeLabel,position++);
		
		JLabel widthLabel = new JLabel("Width");
		widthLabel.setSize(50, 25);
		widthLabel.setLocation(2*offset + sh, 25);
		imagePanel.add(widthLabel,position++);

		widthSpander = new JSpinner();
		// The "0000" pattern pads the shown number to four digits, so the default 256 reads as
		// 0256.
		widthSpander.setEditor(new JSpinner.NumberEditor(widthSpander,"0000"));
		widthSpander.setSize(50,25);
		widthSpander.setLocation(3*offset + sh + 50,25);
		widthSpander.setValue(new Integer(256));
		imagePanel.add(widthSpander,position++);

		JLabel heightLabel = new JLabel("Height");
		heightLabel.setSize(50, 25);
		heightLabel.setLocation(2*offset + sh, 50);
		imagePanel.add(heightLabel, position++);

		heightSpander = new JSpinner();
		heightSpander.setEditor(new JSpinner.NumberEditor(heightSpander,"0000"));
		heightSpander.setSize(50,25);
		heightSpander.setLocation(3*offset + sh + 50, 50);
		heightSpander.setValue(new Integer(256));
		imagePanel.add(heightSpander, position++);
		
		JLabel selectLabel = new JLabel("Replacement Tag");
		selectLabel.setSize(100, 25);
		selectLabel.setLocation(2*offset + sh,75);
		imagePanel.add(selectLabel,position++);
		
		// add replacement template
		itdcm = new DefaultComboBoxModel();		
		

		// Fixed image templates, from "Key Image 1,[0x7fe0][0x0010],0" to "Key Image
		// 5,[0x7fe0][0x0010],4"; the trailing index runs from 0 while the label runs from 1.
		for(int i =0; i < 5;i++){
			itdcm.addElement(new StringBuffer()
							.append("Key Image ")
							.append(i+1)
							.append(",")
							.append("[0x7fe0][0x0010]")
							.append(",")
							.append(i).toString());
		}
		itdcm.addElement("Generate");
		
		imgeReplaceBox = new JComboBox(itdcm);
		imgeReplaceBox.setSize(sh, 25);
		imgeReplaceBox.setLocation(2*offset + sh, 100);
		imagePanel.add(imgeReplaceBox, position++);

		setImgeBut = new JButton("Add");
		setImgeBut.setSize(70, 25);
		setImgeBut.setLocation(2*offset + sh, 140);
		setImgeBut.addActionListener(this);
		imagePanel.add(setImgeBut, position++);
		
		canImgeBut = new JButton("Cancel");
		canImgeBut.setSize(70, 25);
		canImgeBut.setLocation(3*offset + sh + 70, 140);
		canImgeBut.addActionListener(this);
		imagePanel.add(canImgeBut, position++);
		
		add(tabbedPane,0);
		
	}//setupPanel
	
	
	/**
	 * Passes the tag, its template text and the current start/end range to each listener in order;
	 * null entries in the listener list are skipped.
	 */
	private void fireReplaceTextAction(String replaceTag,String replaceString){

		if(listeners != null){
			
			int size = listeners.size();
			
			for(int i = 0; i < size; i++){

				LetterPanelListener lpl = 
					(LetterPanelListener)listeners.get(i);

				if(lpl != null){	
					lpl.replaceTextAction(replaceTag, replaceString, start, end);
				}
				lpl = null;
			}
		}

	}//fireReplaceTextAction

	/**
	 * Same as the text case but passes the {width, height} array.
	 */
	private void fireReplaceImageAction(String replaceTag, int[] dimension){

		if(listeners != null){
			int size = listeners.size();
			for(int i = 0; i < size; i++){
				LetterPanelListener lpl = 
					(LetterPanelListener)listeners.get(i);
				lpl.replaceImageAction(replaceTag, dimension, start, end);
			}
		}

	}//fireReplaceImageAction

	/**
	 * Paints the whole area gray using the stored dimension, which doLayout keeps in step with the
	 * real size.
	 */
	protected void paintComponent(Graphics g){
		g.setColor(Color.gray);
		g.fillRect(0,0,this.dimension.width,this.dimension.height);
		
	}
	
	/**
	 * With no layout manager, this keeps the tabbed pane matching the panel whenever the container
	 * lays it out, such as after pack.
	 */
	public void doLayout(){
		
		dimension = this.getSize();
		tabbedPane.setSize(this.dimension.width,this.dimension.height);

	}//doLayout
	
	/**
	 * Handles both Add buttons, both Cancel buttons and a change of text combo selection; every
	 * button branch ends by hiding the modal dialog, which returns control to openDialog's caller.
	 */
	public void actionPerformed(ActionEvent e){

		Object source = e.getSource();
		if(source.equals(setTextBut)){

			String sampleText = textSample.getText();
			if(textMap == null){
				textMap = new HashMap();
			}
			// Empty template text only shows a message; no tag is recorded, but the dialog still
			// closes below.
			if(sampleText == null || sampleText.length() == 0){
				JOptionPane.showMessageDialog(this, "Please enter Sample Text");
			}else{
				String replaceString = (String)textReplaceBox.getSelectedItem();
				if(replaceString.equals("Generate")){
					String replaceTag = null;
					// Generated tags are "T" plus the current time in milliseconds; the loop
					// retries until the tag is not yet in textMap, so two Adds in the same
					// millisecond still get distinct tags.
					do{
						replaceTag = new StringBuffer().append("T").append(System.currentTimeMillis()).toString();
					}while(textMap.containsKey(replaceTag));
					textDLM.addElement(replaceTag);
					textMap.put(replaceTag,sampleText);
					dcm.addElement(replaceTag);
					fireReplaceTextAction(replaceTag,sampleText);
					replaceTag = null;
				}else{
					// A template entry gets the shared counter inserted after its first comma so
					// repeated uses stay distinct; with "A,B" and counter 0 the result is "A,0,B"
					// and the counter moves to 1. An entry with no comma, or one starting with a
					// comma, is used unchanged.
					int index = replaceString.indexOf(",");
					if(index > 0){
						replaceString = new StringBuffer().append(replaceString.substring(0,index)).append(",").append(nextReplacementInstance++).append(replaceString.substring(index)).toString();
					}
					textDLM.addElement(replaceString);
					textMap.put(replaceString, sampleText);
					fireReplaceTextAction(replaceString,sampleText);
				}
			}
			sampleText = null;
			replaceDialog.setVisible(false);
			textSample.setText(null);
			// The range is reset only after the listeners have been notified, since the fire
			// methods read start and end.
			start = -1;
			end = -1;
			
		}else if(source.equals(setImgeBut)){

			if(imageMap == null){
				imageMap = new HashMap();
			}
			int[] dimension = new int[2];
			Object widthObj = widthSpander.getValue();
			Object heightObj = heightSpander.getValue();
			dimension[0] = ((Integer)widthObj).intValue();
			dimension[1] = ((Integer)heightObj).intValue();
			String selectedItem = (String)imgeReplaceBox.getSelectedItem();

			if(selectedItem.equals("Generate")){

				String replaceTag = null;
				// Image tags are generated the same way with an "I" prefix, checked against
				// imageMap.
				do{
					replaceTag = new StringBuffer()
					.append("I").append(System.currentTimeMillis()).toString();
				}while(imageMap.containsKey(replaceTag));
				imgeDLM.addElement(replaceTag);
				imageMap.put(replaceTag,dimension);
				dcm.addElement(replaceTag);
				fireReplaceImageAction(replaceTag,dimension);
				replaceTag = null;

			}else if(imageMap.containsKey(selectedItem)){
				int[] oldDimension = (int[])imageMap.get(selectedItem);
				if(!Arrays.equals(oldDimension, dimension)){
					int result = JOptionPane.showConfirmDialog(this, 
							new StringBuffer()
							.append("Image dimension will reset to ").append(Arrays.toString(oldDimension)).toString());
					if(result == 0){
						fireReplaceImageAction(selectedItem,oldDimension);
					}
				}else{
					fireReplaceImageAction(selectedItem, oldDimension);					
				}
				oldDimension = null;
			}else{
				// A template seen for the first time is recorded with the spinner size and sent as
				// is, without the counter used for text tags.
				imgeDLM.addElement(selectedItem);
				imageMap.put(selectedItem,dimension);
				fireReplaceImageAction(selectedItem,dimension);
			}
			selectedItem = null;
			dimension = null;
			replaceDialog.setVisible(false);
			textSample.setText(null);
			start = -1;
			end = -1;
			
		}else if(source.equals(canTextBut)||source.equals(canImgeBut)){

			replaceDialog.setVisible(false);
			textSample.setText(null);
			start = -1;
			end = -1;

		}else if(source.equals(textReplaceBox)){

			// Copies the part before the first comma into the template text, or clears it when
			// there is none, as for "Generate" and generated tags.
			String selectedItem = (String)textReplaceBox.getSelectedItem();
			int index = selectedItem.indexOf(",");
			String defaultString = "";
			if(index > 0){
				defaultString = selectedItem.substring(0, index);
			}
			textSample.setText(defaultString);
		}
		
	}
	
	//needed sample text, limit of offset
	public void openDialog(Dialog parent,String sampleText,int[] offset){

		// offset must hold at least two entries, start then end.
		this.sampleText = sampleText;
		textSample.setText(sampleText);
		start = offset[0];
		end = offset[1];
		
		// The modal dialog is built once, owned by the parent given on the first call; later
		// parents are ignored. The close button does nothing, so only Add or Cancel can hide it.
		if(replaceDialog == null){
		replaceDialog = new JDialog(parent,
				NCaseUI.getTranslation("New Replacement Text"),
				true);
		replaceDialog.setDefaultCloseOperation
        (JDialog.DO_NOTHING_ON_CLOSE);
		replaceDialog.getContentPane().add(this);
		replaceDialog.pack();
		replaceDialog.setResizable(false);
		}
		
		// Blocks until actionPerformed hides the dialog, because it is modal.
		replaceDialog.setVisible(true);
		
	}//openDialog
	/**
	 * Creates the listener list on first use; duplicates are allowed, and Vector.add always
	 * returns true.
	 */
	public boolean addLetterPanelListener(LetterPanelListener lpl){
		
		if(listeners == null){
			listeners = new Vector();
		}

		return listeners.add(lpl);
		
	}//addLetterPanelListener
	
	
	/**
	 * Returns false when no listener was ever added; otherwise removes the first matching entry.
	 */
	public boolean removeLetterPanelListener(LetterPanelListener lpl){
		
		if(listeners == null){
			return false;
		}

		return listeners.remove(lpl);
		
	}//removeLetterPanelListener(..

	
	/** load replace text */
	public void addReplaceText(String replaceTag,String sampleText){
		// Preloads a saved text tag. When the map is missing or empty a new one is started;
		// otherwise a tag already present is ignored, so the list and combo never show it twice.
		if(textMap != null && !textMap.isEmpty()){
			if(!textMap.containsKey(replaceTag)){
				textMap.put(replaceTag,sampleText);
				textDLM.addElement(replaceTag);
				dcm.addElement(replaceTag);
			}
		}else{
			textMap = new HashMap();
			textMap.put(replaceTag,sampleText);
			textDLM.addElement(replaceTag);
			dcm.addElement(replaceTag);
		}
	}
	
	/** load replace image */
	public void addReplaceImage(String replaceTag,int w,int h){
		// Preloads a saved image tag with its size, following the same rules as addReplaceText.
		if(imageMap != null && !imageMap.isEmpty()){
			if(!imageMap.containsKey(replaceTag)){
				imageMap.put(replaceTag,new int[]{w,h});
				imgeDLM.addElement(replaceTag);
				dcm.addElement(replaceTag);
			}
		}else{
			imageMap = new HashMap();
			imageMap.put(replaceTag,new int[]{w,h});
			imgeDLM.addElement(replaceTag);
			dcm.addElement(replaceTag);
		}
	}
	
	/** return text replace map */
	public HashMap getReplaceText(){
		// Returns the live map itself, or null when nothing was recorded, so callers must check
		// for null.
		if(textMap != null && !textMap.isEmpty()){
			return textMap;
		}
		return null;
	}
	/** return image replace map */
	public HashMap getReplaceImage(){
		// Same contract as getReplaceText, for the image map.
		if(imageMap != null && !imageMap.isEmpty()){
			return imageMap;
		}
		return null;
	}
}
