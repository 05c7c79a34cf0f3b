/*
 * Shows the configured data sources as a scrolling list of names under an icon heading and a
 * two-line description. hup reloads the sources from NCaseUI, keeping copies of every source
 * except MAIL-type ones unless mail sources were requested, and rebuilds the list with the first
 * entry selected. flush rebuilds the list from the same copies and keeps the current selection
 * index.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.swing.HeadedPanel;
import ncase.util.DataSource;
import ncase.util.DataSourceListener;
import ncase.util.NCaseUI;

public class PacsOptions extends HeadedPanel implements ListSelectionListener, ActionListener{

    	private String[] comments={"Dicom Explorer can group Data Sources together to create a ", 
	    "Virtual PACS. External clients can query the PACS as a single entity."};
    	/**
    	 * Copies of the shown data sources. getSources reads their names in this order, so a list
    	 * index matches a position here.
    	 */
    	private Vector sources;
   	private JScrollPane srcList;
   	private boolean showMailSources;
   
   	private DataSourceListener srcListener;
   
   	public PacsOptions(DataSourceListener srcListener, boolean showMailSources){
       this.srcListener = srcListener;
       this.showMailSources = showMailSources;
       setHeading(NCaseUI.getIcon("pacs.gif"), comments);
       
       srcList = new JScrollPane();
       srcList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS); 
       srcList.setBounds(8, 90, 128, 400);
       add(srcList);
       // Must run after srcList exists, because hup sets the new list as its viewport view.
       hup();
   	}
   
   	public void valueChanged(ListSelectionEvent e){
   	}
   
   	/**
   	 * Returns the JList selection, which is -1 when nothing is selected. Any exception, such as
   	 * the viewport holding no list, yields 0.
   	 */
   	public int getSelectedIndex(){
       try{
	return ((JList)srcList.getViewport().getView()).getSelectedIndex();
       }catch(Exception e){
	return 0;
       }
   	}
   
   	public void actionPerformed(ActionEvent e) {
       String cmd = e.getActionCommand();
   	}
   
   	public void flush(){
       int idx = getSelectedIndex();
       srcList.setViewportView(getSources(idx));
       
   	}
   
   	/**
   	 * Returns the original of the first shown source, not its copy. Returns null when there are no
   	 * sources or every source is a hidden MAIL type.
   	 */
   	public DataSource hup(){
	
    	sources = new Vector();
    	Vector src = NCaseUI.getDataSources();
    	DataSource selected = null;
    	for(int i = 0; i < src.size(); i++){
	   DataSource ds = (DataSource)src.elementAt(i);
	   if(!ds.type.equalsIgnoreCase("MAIL") || showMailSources){
	       sources.addElement(ds.copy());
	       if(selected == null)
		   selected = ds; // use the first one that is shown
	   }
    	}
	
    	srcList.setViewportView(getSources(0));
        	
    	return selected;
   	}
   
   
   	public void paint(Graphics g){
       super.paint(g);
       
       g.setFont(bold);
       g.setColor(Color.black);
       g.drawString("Data Sources", 8, 84);
   	}
   
   // INTERNAL --------------------
   

   	private JList getSources(int selected){
       String [] prots = new String[sources.size()];
       
       for(int i = 0; i < prots.length; i++){
	    DataSource ds = (DataSource)sources.elementAt(i);
	    prots[i] = ds.name;
       }
       
       JList protList = new JList(prots);
       if(prots.length > selected)
	protList.setSelectedIndex(selected); // select the requested entry
       
       protList.addListSelectionListener(this);
       return protList;
   	}
   	
}
