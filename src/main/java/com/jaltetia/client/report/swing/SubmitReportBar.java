/*
 * Shows one save button for a report and turns a press into a completion call. The bar registers
 * with the report, so each property or item event re-reads isValidReport and enables the button
 * only while the report is valid. When a listener is set, a press copies the report's values into
 * a StructuredReport and stamps the current date and time into four attributes. It then passes the
 * report, the destination URL and that structure to the listener.
 */
package com.jaltetia.client.report.swing;

import com.jaltetia.client.report.Report;
import com.jaltetia.client.report.ReportCompleteListener;
import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

public class SubmitReportBar extends JPanel implements ActionListener, PropertyChangeListener, ItemListener {
  
  private JCheckBox cpdReport; 
  
  private JButton refer;
  private JButton send;

  private ReportCompleteListener ears;
  private Report report;
  private String destUrl;
  
  public SubmitReportBar (Report report, ReportCompleteListener l)
  {
    this.ears   = l;
    this.report = report;
    
    send = new JButton (NCaseUI.getTranslation("Save Report")); send.setBackground(Color.green);
    send.addActionListener(this);
    add(send);
    
    // Registering before updateButtons makes the first enabled state match the report as it is
    // now; with no report, the button stays disabled.
    if (null != this.report) report.addValidReportListener(this);
    updateButtons ();
  }
  
  public void doLayout (){
    int mLe = 4;
    int mTo = 4;
    int mRi = getWidth() - 4;
    int mHe = 4;
    
    Dimension dS = send.getPreferredSize();
    
    // right-aligned, vertically centred
    int x = mRi - dS.width;
    // Example: a bar 40 high with a button 24 high gives ycen = (40 - 32) / 2 = 4, so the button
    // sits at y = 8 with 8 pixels above and below.
    int ycen = (getHeight() - (dS.height + 2*mHe)) / 2;
    send.setLocation(x,mHe + ycen);
    send.setSize(dS);
  }
  
  public Dimension getPreferredSize()
  {
    Dimension ret = new Dimension();
    Dimension tmp = send.getPreferredSize();
    ret.width += tmp.width;
    if (tmp.height > ret.height) ret.height = tmp.height;
    
    // Adds 4 pixels on each side, the same margins doLayout uses; the minimum and maximum sizes
    // return this same size.
    ret.width += 8;
    ret.height += 8;
    
    return ret;
  }
  
  public Dimension getMaximumSize() { return getPreferredSize(); }
  
  public Dimension getMinimumSize()
  {
    return getPreferredSize();
  }
  
  public static void main (String[] args)
  {
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // With no report, the button is shown disabled.
    frame.getContentPane().add (new SubmitReportBar(null, null));
    frame.pack();
    frame.setVisible(true);
  }
  
  public void actionPerformed(ActionEvent event)
  {
    // A press with no listener does nothing; the values are copied into a new Hashtable before
    // going into the structured report.
    if (null != ears)
    {
      StructuredReport sr = new StructuredReport ();
      sr.copy (new Hashtable(report.getValues(true)));

      makeProperlyFormed (sr);
      ears.reportCompleted(report, destUrl, sr, true);
    }
  }

  /**
   * Adds the current date and time to the report as series date/time and
   * instance creation date/time.
   *
   * @param sr - table of attributes for turning into a dicom
   */
  private void makeProperlyFormed(StructuredReport sr)
  {
    // A single Date feeds both strings, so the stamped date and time describe the same moment.
    Date date = new Date();
    String sdate = NCaseUI.getNormalizedDate(date);
    String stime = NCaseUI.getNormalizedTime(date);
    
    sr.put("[0x0008][0x0021]", sdate);
    sr.put("[0x0008][0x0031]", stime);
    sr.put("[0x0008][0x0012]", sdate);
    sr.put("[0x0008][0x0013]", stime);
  }
  private void updateButtons ()
  {
    if (null != report)
      send.setEnabled(report.isValidReport());
    else
      send.setEnabled(false);
  }
  
  /**
   * Prints every key and value of the map to standard output.
   *
   * @param ht2 - the map to print
   */
  public static void debug(Map ht2)
  {
    Hashtable ht = new Hashtable (ht2);
    Enumeration keys = ht.keys();
    
    while (keys.hasMoreElements())
    {
      // Keys and values are cast to String, so any other type throws ClassCastException; copying
      // into a Hashtable also rejects null keys or values.
      String key = (String)keys.nextElement();
      String val = (String)ht.get(key);
      System.out.println (key + " - " + val);
    }
  }
  
  // when the report's validity changes, update the button.
  public void propertyChange (PropertyChangeEvent p)
  {
    updateButtons ();
  }

  public void setReportCompleteListener(ReportCompleteListener listener)
  {
    // Replaces any listener given to the constructor.
    this.ears = listener;
  }

  public void setDestinationUrl(String dest)
  {
    this.destUrl = dest; 
  }
  
  /*
   * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
   */
  public void itemStateChanged(ItemEvent e)
  {
    // Item events are handled like property changes: the button state is read again from the
    // report.
    updateButtons ();
  }
}
